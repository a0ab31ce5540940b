package com.hs.kbro.kbrohs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.hs.kbro.kbrohs.ui.Main;
import com.hs.kbro.kbrohs.ui.News;
import com.hs.kbro.kbrohs.ui.ProductInformation_web;
import com.hs.kbro.stubs.Gateway;

import org.junit.Test;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// 最新消息分頁與個人資料網頁
public class NewsTest extends AppTest {

    /** taps Main's last tab (news) and returns its list once the news came */
    private static ListView newsTab(Main main) {
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(tabs.getTabWidget().getTabCount() - 1).performClick();
        waitFor("the news tab", () -> "ProductInformation".equals(tabs.getCurrentTabTag())
                && main.findViewById(R.id.List_News) != null && !main.isProgressDialogShowing());
        ListView list = (ListView) main.findViewById(R.id.List_News);
        waitFor("the news", () -> list.getAdapter() != null);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newsTabListsTheNewsAndOpensNews() {
        Main main = signInDemo();
        ListView list = newsTab(main);
        assertEquals(gateway.news.size(), list.getAdapter().getCount());
        Gateway.Entry first = gateway.news.get(0), third = gateway.news.get(2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.subject, text(row, R.id.Text_Title));
        assertEquals(first.content, text(row, R.id.Text_Content));
        assertEquals(View.VISIBLE, row.findViewById(R.id.Layout_New).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.Layout_New).getVisibility());
        assertTrue(list.performItemClick(row, 0, 0));
        News news = next(main, News.class);
        ListView shown = (ListView) news.findViewById(R.id.List_News);
        assertEquals(gateway.news.size(), shown.getAdapter().getCount());
        assertEquals(third.subject, text(shown.getAdapter().getView(2, null, shown), R.id.Text_Title));
    }

    // 捲到底再取50則: 載入中再停在底部不重複載入, 每頁各取一次
    @Test
    public void scrollingToTheEndLoadsEachPageOnce() {
        LocalDateTime t = LocalDateTime.now().minusDays(100);
        for (int i = 0; i < 200; i++) gateway.news.add(new Gateway.Entry(t.minusHours(i), "消息 " + i, "內容 " + i, "0"));
        Main main = signInDemo();
        ListView tab = newsTab(main);
        assertTrue(tab.performItemClick(tab.getAdapter().getView(0, null, tab), 0, 0));
        News news = next(main, News.class);
        ListView list = (ListView) news.findViewById(R.id.List_News);
        HistoryTest.scrollToEnd(news, list);
        HistoryTest.scrollToEnd(news, list);
        waitFor("100 news", () -> !news.isProgressDialogShowing() && list.getAdapter().getCount() == 100);
        waitFor("the next page asked", () -> {    // the user scrolls to the end again once the last load has ended
            HistoryTest.scrollToEnd(news, list);
            return news.isProgressDialogShowing() || list.getAdapter().getCount() > 100;
        });
        waitFor("150 news", () -> !news.isProgressDialogShowing() && list.getAdapter().getCount() == 150);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 150; i++) shown.add(text(list.getAdapter().getView(i, null, list), R.id.Text_Title));
        assertEquals(gateway.news.subList(0, 150).stream().map(e -> e.subject).collect(Collectors.toList()), shown);
    }

    @Test
    public void personalInformationOpensItsPageFromTheMessageTable() {
        Main main = signInDemo();
        assertTrue(clickDrawer(main, R.string.ExListPersonalInfo));
        ProductInformation_web web = next(main, ProductInformation_web.class);
        assertEquals("個人資料保護聲明", text(web.getWindow().getDecorView(), R.id.Text_Title));
        assertEquals(Gateway.BASE + "/page/personal_info.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // so 901-905 的用戶看不到個人資料項目
    @Test
    public void personalInformationIsHiddenForTheListedSo() {
        gateway.accounts.get("demo").so = "903";
        Main main = signInDemo();
        assertFalse(clickDrawer(main, R.string.ExListPersonalInfo));
        assertTrue(((ListView) main.findViewById(R.id.List_Menu)).getAdapter().getCount() > 5);
    }
}
