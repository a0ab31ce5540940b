/*
 * Stand-in for the cable operator's gateway (/api_gw/hs_app.php, /api_gw/app.php, /gateway/app.php), the server that
 * commands the cameras and the alarm system and that can't be had here. It is a plain HTTP server on loopback, at the
 * port of BuildConfig.GATEWAY. Every path takes the form body "func=<name>&auth_key=...&..." and answers the func with
 * single-line JSON {"status":"OK"|"ERR","msg":...,"list":[...]} from the in-memory state that reset() seeds (the demo
 * account, its cameras, alerts, sensors, emergency contacts, relatives...). What a set call changes, the next get returns.
 * It also serves what its URLs point at: the recordings and pictures (/streaming1.php, fixed bytes per URL; each
 * picture a real jpg or gif of one solid colour), the pages of the message table (/page/...), and, since the seeded
 * cameras' ip:port is this server, the cameras' talk-back endpoint (/audio/toserver.cgi, Basic auth with the camera's
 * account, keeps the bytes it receives).
 */
package com.hs.kbro.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hs.kbro.kbrohs.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Gateway {
    public static final String BASE = BuildConfig.GATEWAY;
    public static final int PORT = URI.create(BASE).getPort();

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    static final DateTimeFormatter DASH = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter FILE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final Pattern YMD = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    static final String HM = "([01]\\d|2[0-3]):[0-5]\\d|24:00";
    // funcs answered without a signed-in auth_key
    static final Set<String> OPEN = new TreeSet<>(Arrays.asList("login", "get_sysmsg", "forgot_passwd", "dstb_send_bundle_code"));
    // the running server, kept where every class loader sees it (each Robolectric sandbox loads this class anew)
    static final String RUNNING = "com.hs.kbro.stubs.Gateway.server";
    static Gateway running;

    /** accounts by user name; a sub-account has its main account's user name in master */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** auth_key -> user, one per account (a new sign-in replaces it); remove one to expire the session */
    public final Map<String, String> sessions = new HashMap<>();
    /** every camera by dipsid; the order of an account's cameras is Account.cams */
    public final Map<String, Cam> cams = new LinkedHashMap<>();
    /** relatives: carer sees the cameras of cared (get_ipcam_list care=1) */
    public final List<Rel> rels = new ArrayList<>();
    /** the relatives codes sent by sendcode_group_user_2021: "<inviter>><target>" -> code */
    public final Map<String, String> codes = new HashMap<>();
    public final List<Entry> news = new ArrayList<>();
    /** talk-back audio received per camera dipsid */
    public final Map<String, ByteArrayOutputStream> talk = new HashMap<>();
    /** the add_rtsp_log reports, as posted */
    public final List<Map<String, String>> rtspLogs = new ArrayList<>();
    /** set-top-box bundles: code -> device mac */
    public final Map<String, String> bundles = new HashMap<>();
    /** func -> msg: while present, that func answers status ERR with this msg (for the error paths of tests) */
    public final Map<String, String> fail = new HashMap<>();
    /** funcs that, while present, answer HTTP 500 as a failing gateway does (for the error paths of tests) */
    public final Set<String> down = new TreeSet<>();

    final Map<String, Fn> funcs = new HashMap<>();
    final Random random = new Random();
    HttpServer server;

    public static class Account {
        public String user, passwd, id, master, email = "", phone = "", name = "", group = "1", so = "101", subsid = "";
        public String pkg = "0", sky_key = "", rtsp_retry = "3", rtsp_timeout = "20", rtsp_log = "1", force_appver = "0",
                notify_appver = "0", notify_appurl = "", notify_ipcamver = "0", notify_continuous_rec = "", notify_pwd = "",
                hc = "0", service_tel = "0800-080-123", police = "02-2556-6007", regid = "", mac = "";
        public int AI_ipcam_num = 0, AI_ipcam_num2 = -1, AI_trial_flag = 0, AI_func = 0, AI_func2 = 0;
        public String AI_trial_date = "";
        /** security mode: 1 in, 2 out, 3 night, 4 custom */
        public int mode = 1;
        public boolean alarmOn;
        /** one of the emergency contacts of its group (the main account and its sub-accounts) */
        public boolean emergency;
        public final List<Cam> cams = new ArrayList<>();
        public final List<Cpe> cpes = new ArrayList<>();
        public final List<Power> powers = new ArrayList<>();
        public final List<Alert> alerts = new ArrayList<>();
        public final List<Entry> log = new ArrayList<>();

        Account(String user, String passwd, String id, String master) {
            this.user = user; this.passwd = passwd; this.id = id; this.master = master; this.name = user;
            this.subsid = "S" + id;
        }
    }

    /** a camera: the fields of com.hs.kbro.kbrohs.data.Ipcam that get_ipcam_list sends (md_schedule: the JSON array
     *  string that ipcam_mdschedule stored); transient ones stay here */
    public static class Cam {
        public String location, account, dipsid, ip = "127.0.0.1", stream1 = "/live1.sdp", stream2 = "/live2.sdp", bill = "",
                num, passwd, uid = "", brand = "KBRO", audio_codec = "G711", skyid = "", skykey = "", user_id, md_schedule = "";
        public int alarm, port = PORT, port2 = PORT, ffw_day, md_status, sd_status = 1, motion_detect = 1, continuous_rec,
                event_rec, continuous_rec_day, upgrade, p2p = 2, ptz, human_detect, twoway_audio;
        public transient String owner, rotation = "0", lastPtz = "", sensitivity = "";
        public transient boolean online = true;
        public transient int brightness;
        public transient Set<Integer> presets = new TreeSet<>();
    }

    /** a home sensor; armed follows the security mode (modes holds the preset modes that arm it, custom mode 4) */
    public static class Cpe {
        public String mac, type, location, power = "1", network = "0", modes;
        public boolean custom;

        Cpe(String mac, String type, String location, String modes) {
            this.mac = mac; this.type = type; this.location = location; this.modes = modes; custom = "contact".equals(type);
        }
        boolean armed(int mode) { return mode == 4 ? custom : modes.contains(String.valueOf(mode)); }
    }

    public static class Power {
        public String mac, location, sid, mode;
        Power(String mac, String location, String sid, String mode) { this.mac = mac; this.location = location; this.sid = sid; this.mode = mode; }
    }

    public static class Alert {
        public String id, dipsid, location, content, memo;
        public LocalDateTime at;
        public boolean read, human;
        JsonObject json() {
            return obj("id", id, "time", TS.format(at), "content", content, "memo", memo, "read", read ? "1" : "0",
                    "human", human ? "1" : "0", "dipsid", dipsid, "mac", dipsid, "location", location);
        }
    }

    /** an operation-log line or a news item */
    public static class Entry {
        public LocalDateTime at;
        public String subject, content, flag;
        public Entry(LocalDateTime at, String subject, String content, String flag) { this.at = at; this.subject = subject; this.content = content; this.flag = flag; }
    }

    public static class Rel {
        public String carer, cared, carerAlias, caredAlias;
        Rel(String carer, String cared, String carerAlias, String caredAlias) {
            this.carer = carer; this.cared = cared; this.carerAlias = carerAlias; this.caredAlias = caredAlias;
        }
    }

    interface Fn { JsonObject run(Req r); }

    static class Err extends RuntimeException { Err(String msg) { super(msg); } }

    /** one call: its form fields and the signed-in account */
    static class Req {
        final Map<String, String> p;
        Account acc;
        Req(Map<String, String> p) { this.p = p; }
        String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        String need(String k) {
            String v = get(k);
            if (v.isEmpty()) throw new Err("缺少必要參數：" + k);
            return v;
        }
        int num(String k) {
            try { return Integer.parseInt(need(k)); } catch (NumberFormatException e) { throw new Err("參數錯誤：" + k); }
        }
        int num(String k, int min, int max) {
            int v = num(k);
            if (v < min || v > max) throw new Err("參數錯誤：" + k);
            return v;
        }
        String oneOf(String k, String... allowed) {
            if (!Arrays.asList(allowed).contains(need(k))) throw new Err("參數錯誤：" + k);
            return need(k);
        }
        /** a JSON array or object sent raw in field k */
        JsonElement json(String k, boolean array) {
            String v = need(k);
            try {
                JsonElement e = JsonParser.parseString(v);
                if (array ? e.isJsonArray() : e.isJsonObject()) return e;
            } catch (RuntimeException ignored) {
                // refused below
            }
            throw new Err("參數錯誤：" + k);
        }
    }

    // ---------------------------------------------------------------- start, reset, grants

    /** starts the stand-in once on BuildConfig.GATEWAY's port; later calls return the running one */
    public static synchronized Gateway start() {
        if (running != null) return running;
        Object old = System.getProperties().get(RUNNING);
        if (old instanceof HttpServer) ((HttpServer) old).stop(0);
        Gateway g = new Gateway();
        try {
            g.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (IOException e) {
            throw new IllegalStateException("gateway stand-in can't listen on " + BASE, e);
        }
        g.server.createContext("/", g::handle);
        g.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stand-in");
            t.setDaemon(true);
            return t;
        }));
        g.server.start();
        System.getProperties().put(RUNNING, g.server);
        running = g;
        return g;
    }

    Gateway() {
        register();
        reset();
    }

    /** the alarm package (pkg 1): the security tab and the home devices */
    public synchronized void grantAlarm(String user) { main(accounts.get(user)).pkg = "1"; }

    /** AI bought: AI tab, cameras for AI, with 2 cameras bought */
    public synchronized void grantAi(String user) {
        Account m = main(accounts.get(user));
        m.AI_func = 1; m.AI_func2 = 1; m.AI_ipcam_num = 0; m.AI_ipcam_num2 = 2;
    }

    /** AI on trial until untilDate (yyyy-MM-dd), with 2 trial cameras */
    public synchronized void grantAiTrial(String user, String untilDate) {
        Account m = main(accounts.get(user));
        m.AI_func = 1; m.AI_func2 = 1; m.AI_trial_flag = 1; m.AI_trial_date = untilDate; m.AI_ipcam_num = 2;
    }

    /** forgets everything and seeds the demo state again */
    public synchronized void reset() {
        for (Map<?, ?> m : Arrays.asList(accounts, sessions, cams, codes, talk, bundles, fail)) m.clear();
        rels.clear(); news.clear(); rtspLogs.clear(); down.clear();
        LocalDateTime now = LocalDateTime.now().withNano(0);

        Account demo = add(new Account("demo", "demo1234", "1001", null));
        demo.email = "demo@example.com"; demo.phone = "0912-345-678"; demo.name = "王大明";
        Account sub = add(new Account("demo_sub", "sub1234", "1002", "demo"));
        sub.email = "sub@example.com"; sub.phone = "0922-111-222"; sub.name = "王小明";
        Account grandma = add(new Account("grandma", "grandma1234", "2001", null));
        grandma.name = "陳阿嬤"; grandma.group = "0"; grandma.phone = "0933-555-666";
        Account uncle = add(new Account("uncle", "uncle1234", "2002", null));
        uncle.name = "林舅舅";
        Account auntie = add(new Account("auntie", "auntie1234", "2003", null));
        auntie.name = "張阿姨";
        rels.add(new Rel("demo", "grandma", "阿嬤", "孫子"));
        rels.add(new Rel("uncle", "demo", "外甥", "舅舅"));

        // one camera of each kind the app branches on
        Cam c = cam(demo, "D0001", "客廳", "admin1", "cam1111");      // direct rtsp-http, siren, talk-back (mode 100)
        c.alarm = 1; c.twoway_audio = 1; c.continuous_rec = 2; c.continuous_rec_day = 7; c.ffw_day = 7; c.event_rec = 1;
        c = cam(demo, "D0002", "大門", "admin2", "cam2222");          // P2P tunnel by uid, PTZ with presets
        c.uid = "KBROP2P0002ABCDEFGHIJ"; c.p2p = 1; c.ptz = 1; c.twoway_audio = 1; c.event_rec = 1; c.continuous_rec = 0;
        c.presets.add(1);
        c = cam(demo, "D0003", "後院", "admin3", "cam3333");          // cloud (skyid)
        c.skyid = "SKY0003"; c.skykey = "skykey-0003"; c.continuous_rec = 2; c.continuous_rec_day = 3; c.ffw_day = 3;
        c.sd_status = 2;
        c = cam(demo, "D0004", "車庫", "admin4", "cam4444");          // suspended
        c.bill = "此攝影機因帳款逾期已暫停服務，請洽客服專線 0800-080-123"; c.continuous_rec = -1; c.motion_detect = 0;
        c = cam(demo, "D0005", "嬰兒房", "admin5", "cam5555");        // offline
        c.online = false; c.event_rec = 1; c.continuous_rec = 1; c.sd_status = -1;
        c = cam(grandma, "D0101", "阿嬤家客廳", "admin6", "cam6666");
        c.continuous_rec = 2; c.continuous_rec_day = 3; c.event_rec = 1;

        // the modes that arm each sensor, as the app's In/Out/Night dialogs show them: smoke 1-3, contact 2-3, motion 2
        String[][] sensors = {{"contact", "大門門磁", "23"}, {"contact", "陽台窗戶", "23"}, {"motion", "客廳移動感應", "2"},
                {"motion", "臥室移動感應", "2"}, {"power", "電源偵測器", ""}, {"smoke", "廚房煙霧偵測", "123"}, {"siren", "室內警報器", ""}};
        for (int i = 0; i < sensors.length; i++)
            demo.cpes.add(new Cpe("00:1A:22:00:00:0" + (i + 1), sensors[i][0], sensors[i][1], sensors[i][2]));
        demo.cpes.get(1).power = "0";
        demo.cpes.get(3).network = "1";
        demo.powers.add(new Power("00:1A:22:00:01:01", "客廳電燈", "P001", "1"));
        demo.powers.add(new Power("00:1A:22:00:01:02", "電風扇", "P002", "0"));

        // more sub-accounts: six people to choose the (at most five) emergency contacts from
        String[] family = {"demo_mom", "王媽媽", "demo_dad", "王爸爸", "demo_sis", "王小美", "demo_bro", "王小弟"};
        for (int i = 0; i < family.length; i += 2) {
            Account x = add(new Account(family[i], "sub1234", String.valueOf(1003 + i / 2), "demo"));
            x.name = family[i + 1];
            x.email = family[i] + "@example.com";
            x.phone = "0911-000-00" + (i / 2 + 1);
        }
        demo.emergency = sub.emergency = grandma.emergency = true;

        // camera alerts: one every 11 hours back, the newest a person 2 minutes ago; the first 8 unread
        Cam[] alerting = {cams.get("D0001"), cams.get("D0002"), cams.get("D0003"), cams.get("D0005")};
        for (int i = 0; i < 60; i++) {
            Cam a = alerting[i % alerting.length];
            boolean human = i % 3 == 0;
            alert(demo, a.dipsid, a.location, now.minusMinutes(2).minusHours(11L * i),
                    a.location + (human ? " 偵測到人員活動" : " 偵測到畫面移動"), human ? "人形偵測" : "移動偵測", human, i >= 8);
        }
        String[][] sensorAlerts = {{"0", "大門門磁 開啟"}, {"0", "大門門磁 關閉"}, {"2", "客廳移動感應 偵測到移動"},
                {"5", "廚房煙霧偵測 偵測到煙霧"}, {"1", "陽台窗戶 電池電量低"}, {"0", "大門門磁 開啟"}};
        for (int i = 0; i < sensorAlerts.length; i++) {
            Cpe s = demo.cpes.get(Integer.parseInt(sensorAlerts[i][0]));
            alert(demo, s.mac, s.location, now.minusMinutes(30).minusHours(20L * i), sensorAlerts[i][1], "", false, i >= 3);
        }
        alert(grandma, "D0101", "阿嬤家客廳", now.minusHours(3), "阿嬤家客廳 偵測到畫面移動", "移動偵測", false, false);
        Collections.sort(demo.alerts, (x, y) -> y.at.compareTo(x.at));

        String[] ops = {"demo：登入", "demo：變更保全模式為在家", "demo_sub：登入", "demo：變更攝影機名稱 後院", "demo：登入"};
        for (int i = 0; i < ops.length; i++) demo.log.add(0, new Entry(now.minusDays(ops.length - i).minusHours(2), "", ops[i], ""));

        String[][] items = {{"居家防護 App 更新", "新版 App 已上架，新增 AI 人形偵測設定。"}, {"系統維護公告", "本週六凌晨 2:00 至 4:00 進行系統維護，期間暫停雲端錄影查詢。"},
                {"AI 影像告警體驗", "即日起申辦 AI 影像告警，享首月免費體驗。"}, {"颱風期間注意事項", "請確認攝影機電源與網路，並留意戶外設備安全。"},
                {"居家保全服務升級", "保全主機新增夜間模式，可自訂夜間設防的感應器。"}, {"客服時間調整", "客服專線服務時間調整為每日 8:00 至 22:00。"}};
        for (int i = 0; i < items.length; i++) news.add(new Entry(now.minusDays(i * 9L + 1), items[i][0], items[i][1], i < 2 ? "1" : "0"));
    }

    Account add(Account a) { accounts.put(a.user, a); return a; }

    Cam cam(Account owner, String dipsid, String location, String account, String passwd) {
        Cam c = new Cam();
        c.dipsid = dipsid; c.location = location; c.account = account; c.passwd = passwd; c.owner = owner.user; c.user_id = owner.id;
        c.num = String.valueOf(owner.cams.size() + 1);
        owner.cams.add(c);
        cams.put(dipsid, c);
        return c;
    }

    void alert(Account a, String dipsid, String location, LocalDateTime at, String content, String memo, boolean human, boolean read) {
        Alert x = new Alert();
        x.id = String.valueOf(a.alerts.size() + 1 + Integer.parseInt(a.id) * 1000);
        x.dipsid = dipsid; x.location = location; x.at = at; x.content = content; x.memo = memo; x.human = human; x.read = read;
        a.alerts.add(x);
    }

    // ---------------------------------------------------------------- the funcs

    void on(String func, Fn fn) { funcs.put(func, fn); }

    /** logs what a call did and answers OK */
    JsonObject done(Req r, String what) {
        log(r.acc, what);
        return obj();
    }

    static JsonObject list(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return obj("list", a);
    }

    void register() {
        // session and system
        on("login", r -> {
            Account a = accounts.get(r.need("user"));
            if (a == null || !a.passwd.equals(r.need("passwd"))) throw new Err("帳號或密碼錯誤，請重新輸入");
            Account m = main(a);
            sessions.values().remove(a.user);
            String key = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
            sessions.put(key, a.user);
            a.regid = r.get("regid");
            a.mac = r.get("mac");
            log(a, "登入");
            return obj("user", a.user, "acc_id", m.id, "sub_acc_id", a.master == null ? "" : a.id, "group", m.group,
                    "subsid", m.subsid, "sky_key", m.sky_key, "rtsp_retry", m.rtsp_retry, "rtsp_timeout", m.rtsp_timeout,
                    "rtsp_log", m.rtsp_log, "auth_key", key, "force_appver", m.force_appver, "pkg", m.pkg, "so", m.so,
                    "notify_appver", m.notify_appver, "notify_appurl", m.notify_appurl, "notify_ipcamver", m.notify_ipcamver,
                    "notify_continuous_rec", m.notify_continuous_rec, "notify_pwd", a.notify_pwd, "hc", m.hc,
                    "service_tel", m.service_tel, "AI_ipcam_num", m.AI_ipcam_num, "AI_ipcam_num2", m.AI_ipcam_num2,
                    "AI_trial_flag", m.AI_trial_flag, "AI_trial_date", m.AI_trial_date, "AI_func", m.AI_func, "AI_func2", m.AI_func2);
        });
        on("logout", r -> {
            sessions.remove(r.get("auth_key"));
            return obj();
        });
        on("get_sysmsg", r -> {
            String[] t = {"H101", "系統忙碌中，請稍後再試。(H101)", "H109", "您的帳號已在其他裝置登入，請重新登入。(H109)",
                    "H110", "登入逾時，請重新登入。(H110)", "H111", "網路連線逾時，請檢查網路後再試。(H111)",
                    "H201", "攝影機未連線，請確認攝影機電源及網路。(H201)", "H202", "影像連線失敗，請稍後再試。(H202)",
                    "H205", "攝影機帳號驗證失敗。(H205)", "H206", "影片播放失敗，請稍後再試。(H206)",
                    "H207", "找不到攝影機裝置。(H207)", "H209", "攝影機連線逾時。(H209)",
                    "H901A", "網路設備無回應，是否重新啟動纜線數據機？", "H901B", "已送出纜線數據機重新啟動指令，約需 5 分鐘，請稍後再試。",
                    "H902A", "攝影機無回應，是否重新啟動攝影機？", "H902B", "已送出攝影機重新啟動指令，約需 3 分鐘，請稍後再試。",
                    "H903A", "攝影機帳號驗證失敗，是否重設攝影機密碼？", "H903B", "已送出重設攝影機密碼指令，請稍後再試。",
                    "H904A", "攝影機有新版韌體，是否立即更新？", "H904B", "更新期間攝影機將暫停服務，確定要更新所有攝影機韌體嗎？",
                    "H904C", "韌體更新指令已送出，約需 10 分鐘完成。", "H982", BASE + "/page/security_service.html",
                    "H983", BASE + "/page/personal_info.html", "H995", BASE + "/page/ai_promo.png", "H996", BASE + "/page/ai_promo.html"};
            List<JsonObject> l = new ArrayList<>();
            for (int i = 0; i < t.length; i += 2) l.add(obj("code", t[i], "content", t[i + 1]));
            return list(l);
        });
        on("forgot_passwd", r -> {
            Account a = accounts.get(r.need("user"));
            if (a == null) throw new Err("查無此帳號");
            // 新密碼寄到帳號的信箱: 替身把它存在帳號上
            a.passwd = String.format("%08d", random.nextInt(100000000));
            a.notify_pwd = "您的密碼已被重設，請變更密碼";
            return obj("msg", "新密碼已寄送至您的電子信箱");
        });

        // cameras and live view
        on("get_ipcam_list", r -> {
            Account m = main(r.acc);
            List<Cam> l = new ArrayList<>("1".equals(r.get("care")) ? Collections.emptyList() : m.cams);
            if ("1".equals(r.get("care"))) for (Rel x : rels) if (x.carer.equals(m.user)) l.addAll(accounts.get(x.cared).cams);
            return obj("list", GSON.toJsonTree(l));
        });
        on("check_alive", r -> {
            live(r, false);
            return obj();
        });
        on("add_rtsp_log", r -> {
            Map<String, String> x = new LinkedHashMap<>(r.p);
            x.remove("auth_key");
            rtspLogs.add(x);
            return obj();
        });
        on("cm_reboot", r -> {
            if (!main(r.acc).subsid.equals(r.need("subsid"))) throw new Err("查無此用戶的網路設備");
            return done(r, "重新啟動纜線數據機");
        });
        on("ipcam_reboot", r -> done(r, "重新啟動攝影機 " + live(r, true).location));
        on("ipcam_reset_passwd", r -> done(r, "重設攝影機密碼 " + live(r, true).location));
        on("ipcam_ptz", r -> {
            ptz(r).lastPtz = r.oneOf("act", "up", "down", "left", "right");
            return obj();
        });
        on("ipcam_presetpos", r -> {
            Cam c = ptz(r);
            int pos = r.num("pos", 1, 3);
            if (r.oneOf("act", "goto", "set").equals("set")) c.presets.add(pos);
            else if (!c.presets.contains(pos)) throw new Err("預設點 " + pos + " 尚未設定");
            else c.lastPtz = "goto" + pos;
            return obj();
        });
        on("enable_alarm", r -> {
            Account m = main(r.acc);
            if (m.cams.stream().noneMatch(c -> c.alarm == 1 && c.bill.isEmpty() && c.online)) throw new Err("沒有可啟動警鈴的攝影機");
            m.alarmOn = true;
            return done(r, "啟動警鈴");
        });
        on("disable_alarm", r -> {
            main(r.acc).alarmOn = false;
            return done(r, "關閉警鈴");
        });
        on("trigger_ipcam_recording", r -> done(r, "手動錄影 " + live(r, false).location));
        on("ipcam_brightness", r -> {
            live(r, false).brightness = r.num("mode", -4, 4);
            return obj();
        });

        // camera settings
        on("ipcam_rotation", r -> {
            Cam c = live(r, true);
            c.rotation = r.oneOf("mode", "0", "1");
            return done(r, "畫面翻轉 " + c.location);
        });
        on("ipcam_format", r -> {
            Cam c = live(r, true);
            if (c.sd_status == 2) throw new Err("未偵測到記憶卡");
            c.sd_status = 1;
            return done(r, "格式化記憶卡 " + c.location);
        });
        on("ipcam_default", r -> {
            Cam c = live(r, true);
            c.rotation = "0";
            c.brightness = 0;
            return done(r, "攝影機回復預設值 " + c.location);
        });
        on("ipcam_continuous_rec", r -> {
            Account m = main(r.acc);
            int mode = r.num("mode", 0, 1);
            if (r.get("dipsid").isEmpty()) {
                for (Cam c : m.cams) if (c.continuous_rec == 0 && mode == 1) c.continuous_rec = 2;
                m.notify_continuous_rec = "";
            } else {
                Cam c = cam(r, true);
                if (c.continuous_rec != 0 && c.continuous_rec != 2) throw new Err("此攝影機未申辦全時雲端錄影");
                c.continuous_rec = mode == 1 ? 2 : 0;
            }
            return done(r, (mode == 1 ? "啟用" : "停用") + "全時雲端錄影");
        });
        on("ipcam_upgrade_all", r -> {
            Account m = main(r.acc);
            for (Cam c : m.cams) c.upgrade = 0;
            m.notify_ipcamver = "0";
            return done(r, "更新攝影機韌體");
        });
        on("ipcam_sort", r -> {
            Account m = main(r.acc);
            List<Cam> sorted = new ArrayList<>();
            for (JsonElement e : r.json("sort", true).getAsJsonArray()) sorted.add(cams.get(e.isJsonPrimitive() ? e.getAsString() : ""));
            if (sorted.size() != m.cams.size() || !sorted.containsAll(m.cams)) throw new Err("排序資料與攝影機清單不符");
            m.cams.clear();
            m.cams.addAll(sorted);
            return done(r, "變更攝影機排序");
        });
        on("ipcam_location", r -> {
            Cam c = cam(r, true);
            String old = c.location;
            c.location = r.need("location");
            return done(r, "變更攝影機名稱 " + old + " → " + c.location);
        });

        // AI and motion detection
        on("ipcam_mdmode", r -> {
            Account m = ai(r, false);
            int mode = r.num("mode", 0, 2);
            for (Cam c : "all".equals(r.get("apply")) ? m.cams : Collections.singletonList(cam(r, true))) c.md_status = mode;
            return done(r, "變更 AI 影像告警為" + new String[]{"關閉", "開啟", "排程"}[mode]);
        });
        on("ipcam_mdschedule", r -> {
            ai(r, false);
            Cam c = cam(r, true);
            // the slots as com.kt.view.T writes and reads them: {"day":"0".."6","start":"HH:mm","end":"HH:mm"}, end up to 24:00
            for (JsonElement e : r.json("mdschedule", true).getAsJsonArray())
                if (!e.isJsonObject() || !slot(e.getAsJsonObject(), "day", "[0-6]") || !slot(e.getAsJsonObject(), "start", HM)
                        || !slot(e.getAsJsonObject(), "end", HM)) throw new Err("參數錯誤：mdschedule");
            c.md_schedule = r.need("mdschedule");
            return done(r, "設定影像告警時段 " + c.location);
        });
        on("ipcam_mdsensitivity", r -> {
            cam(r, true).sensitivity = r.need("level");
            return obj();
        });
        on("ipcam_setAI", r -> {
            Account m = ai(r, true);
            List<Cam> on = new ArrayList<>();
            for (String id : r.get("dipsid").split(",")) {
                if (id.trim().isEmpty()) continue;
                Cam c = cams.get(id.trim());
                if (c == null || !m.cams.contains(c)) throw new Err("查無此攝影機：" + id);
                if (c.motion_detect != 1) throw new Err(c.location + " 不支援 AI 偵測");
                on.add(c);
            }
            if (on.size() > quota(m)) throw new Err("已超過可開啟 AI 偵測的攝影機數量（" + quota(m) + " 支）");
            for (Cam c : m.cams) c.human_detect = on.contains(c) ? 1 : 0;
            return done(r, "設定 AI 偵測攝影機");
        });

        // alerts
        on("get_alert_list", r -> list(page(alerts(r), r).stream().map(Alert::json).collect(Collectors.toList())));
        on("get_alert_count", r -> obj("count", String.valueOf(alerts(r).stream().filter(x -> !x.read).count())));
        on("set_alert_readall", r -> {
            for (Alert x : main(r.acc).alerts) x.read = true;
            return obj();
        });

        // recordings
        on("get_recording_filelist", r -> {
            LocalDate day = day(r.need("date"));
            if (day == null) throw new Err("參數錯誤：date");
            return list(page(recordings(cam(r, false), r.need("type"), day, r.get("hour").isEmpty() ? 0 : r.num("hour", 0, 23)), r));
        });
        on("get_continuous_fileurl", r -> {
            Cam c = cam(r, false);
            String time = r.need("time"), type = time.contains("/") ? "ffw" : "continuous";
            int hour = type.equals("ffw") || time.length() < 13 ? 0 : Integer.parseInt("0" + time.substring(11, 13).replaceAll("\\D", ""));
            for (JsonObject x : recordings(c, type, day(time.replace('/', '-')), Math.min(hour, 23)))
                if (x.get("time").getAsString().equals(time)) return obj("mp4_url", url(c, type, time, "mp4"));
            throw new Err("查無影片檔案");
        });
        on("add_oper_log", r -> {
            String type = r.get("type");
            String what = "PlayEvent".equals(type) ? "播放事件影片" : "PlayFFW".equals(type) ? "播放縮時影片" : "PlayBack".equals(type) ? "播放全時影片" : type;
            return done(r, what + " " + cam(r, false).location + " " + r.get("time"));
        });

        // home security service and devices
        on("get_security_mode", r -> obj("mode", alarm(r).mode));
        on("set_security_mode", r -> {
            int mode = alarm(r).mode = r.num("mode", 1, 4);
            return done(r, "變更保全模式為" + new String[]{"", "在家", "外出", "夜間", "自訂"}[mode]);
        });
        on("get_security_usermode", r -> list(alarm(r).cpes.stream().filter(s -> !"siren".equals(s.type))
                .map(s -> obj("mac", s.mac, "type", s.type, "location", s.location, "armed", s.custom ? "1" : "0")).collect(Collectors.toList())));
        on("set_security_usermode", r -> {
            Account m = alarm(r);
            JsonObject armed = r.json("armed", false).getAsJsonObject();
            for (String mac : armed.keySet()) cpe(m, mac);
            for (String mac : armed.keySet()) cpe(m, mac).custom = "1".equals(armed.get(mac).toString().replace("\"", ""));
            return done(r, "變更自訂設防感應器");
        });
        on("get_cpe_list", r -> {
            Account m = alarm(r);
            return list(m.cpes.stream().map(s -> obj("mac", s.mac, "type", s.type, "location", s.location,
                    "armed", s.armed(m.mode) ? "1" : "0", "power", s.power, "network", s.network)).collect(Collectors.toList()));
        });
        on("get_power_list", r -> obj("list", GSON.toJsonTree(alarm(r).powers)));
        on("set_power", r -> {
            String mac = r.need("mac");
            Power p = alarm(r).powers.stream().filter(x -> x.mac.equals(mac)).findFirst().orElseThrow(() -> new Err("查無此設備：" + mac));
            p.mode = r.oneOf("mode", "0", "1");
            return done(r, (p.mode.equals("1") ? "開啟 " : "關閉 ") + p.location);
        });
        on("cpe_location", r -> {
            Account m = alarm(r);
            String mac = r.need("mac"), location = r.need("location");
            Power p = m.powers.stream().filter(x -> x.mac.equals(mac)).findFirst().orElse(null);
            if (p != null) p.location = location;
            else cpe(m, mac).location = location;
            return done(r, "變更設備名稱 " + location);
        });

        // accounts
        on("get_account_list", r -> {
            Account m = main(r.acc);
            return list(group(m).stream().map(x -> obj("role", x == m ? "master" : "sub", "user_id", x.id, "user", x.user,
                    "email", x.email, "phone", x.phone, "user_name", x.name, "emergency", x.emergency ? 1 : 0)).collect(Collectors.toList()));
        });
        on("add_sub_user", r -> {
            Account m = master(r);
            String user = r.need("user");
            if (accounts.containsKey(user)) throw new Err("此帳號已被使用");
            Account s = add(new Account(user, String.format("%08d", random.nextInt(100000000)), String.valueOf(nextId()), m.user));
            s.email = r.get("email");
            s.phone = r.get("phone");
            s.name = r.get("name").isEmpty() ? user : r.get("name");
            s.notify_pwd = "為了您的帳號安全，請變更預設密碼";
            return done(r, "新增子帳號 " + user);
        });
        on("del_sub_user", r -> {
            Account s = sub(r);
            accounts.remove(s.user);
            sessions.values().remove(s.user);
            return done(r, "刪除子帳號 " + s.user);
        });
        on("reset_account_passwd", r -> {
            Account s = sub(r);
            s.passwd = String.format("%08d", random.nextInt(100000000));
            s.notify_pwd = "您的密碼已被重設，請變更密碼";
            return done(r, "重設子帳號密碼 " + s.user);
        });
        on("set_master", r -> {
            Account m = master(r);
            m.email = r.need("email");
            m.phone = r.need("phone");
            return done(r, "變更主帳號資料");
        });
        on("set_account_passwd", r -> {
            if (!r.acc.passwd.equals(r.need("old_passwd"))) throw new Err("舊密碼錯誤");
            r.acc.passwd = r.need("new_passwd");
            r.acc.notify_pwd = "";
            return done(r, "變更密碼");
        });
        on("get_oper_log", r -> list(page(dated(main(r.acc).log, r), r).stream()
                .map(x -> obj("time", TS.format(x.at), "content", x.content)).collect(Collectors.toList())));

        // relatives (care group): care=1 the ones I care for, care=0 the ones who care for me
        on("get_group_list_2021", r -> {
            String me = main(r.acc).user;
            boolean care = !"0".equals(r.get("care"));
            List<JsonObject> l = new ArrayList<>();
            for (Rel x : rels) {
                Account o = accounts.get(care ? x.cared : x.carer);
                if ((care ? x.carer : x.cared).equals(me)) l.add(obj("user", o.user, "user_id", o.id, "alias", care ? x.carerAlias : x.caredAlias));
            }
            return list(l);
        });
        on("del_group_user_2021", r -> {
            Rel x = rel(r);
            rels.remove(x);
            return done(r, "移除親友 " + ("1".equals(r.get("care")) ? x.cared : x.carer));
        });
        on("alias_group_user_2021", r -> {
            Rel x = rel(r);
            if ("1".equals(r.get("care"))) x.carerAlias = r.need("nickname");
            else x.caredAlias = r.need("nickname");
            return obj();
        });
        on("sendcode_group_user_2021", r -> {
            Account m = master(r), t = accounts.get(r.need("user"));
            if (t == null || t.master != null) throw new Err("查無此帳號");
            if (t == m) throw new Err("不可加入自己的帳號");
            if (caresFor(m.user, t.user)) throw new Err("此帳號已是您關懷的親友");
            codes.put(m.user + ">" + t.user, String.format("%06d", random.nextInt(1000000)));
            return obj();
        });
        on("add_group_user_2021", r -> {
            String key = master(r).user + ">" + r.need("user");
            if (!codes.containsKey(key)) throw new Err("請先發送驗證碼");
            if (!codes.get(key).equals(r.need("code"))) throw new Err("驗證碼錯誤");
            codes.remove(key);
            rels.add(new Rel(r.acc.user, r.need("user"), "", ""));
            return done(r, "新增關懷親友 " + r.need("user"));
        });

        // emergency contacts: the people of the account's group (main account and sub-accounts) that are chosen
        on("get_contact_list", r -> {
            Account o = contactsOf(r);
            JsonObject out = list(group(o).stream().filter(a -> a.emergency).map(a -> obj("user_id", a.id, "user", a.name,
                    "user_name", a.name, "email", a.email, "phone", a.phone)).collect(Collectors.toList()));
            out.addProperty("police", o.police);
            return out;
        });
        on("set_contact_list", r -> {
            List<Account> chosen = new ArrayList<>();
            for (String id : r.get("user_id").split(",")) if (!id.trim().isEmpty()) chosen.add(contact(r, id.trim()));
            if (chosen.size() > 5) throw new Err("緊急聯絡人最多5人");
            for (Account a : group(main(r.acc))) a.emergency = chosen.contains(a);
            return done(r, "設定緊急聯絡人");
        });
        on("add_contact", r -> {
            String user = r.need("user");
            Account a = group(main(r.acc)).stream().filter(x -> x.user.equals(user) || x.name.equals(user)).findFirst()
                    .orElseThrow(() -> new Err("查無此帳號：" + user));
            if (!a.emergency && group(main(r.acc)).stream().filter(x -> x.emergency).count() >= 5) throw new Err("緊急聯絡人最多5人");
            a.emergency = true;
            return done(r, "新增緊急聯絡人 " + a.name);
        });
        on("set_contact", r -> {
            Account a = contact(r, r.need("user_id"));
            a.name = r.need("user");
            a.phone = r.need("phone");
            a.email = r.get("email");
            return done(r, "變更緊急聯絡人 " + a.name);
        });
        on("del_contact", r -> {
            Account a = contact(r, r.need("user_id"));
            a.emergency = false;
            return done(r, "移除緊急聯絡人 " + a.name);
        });

        on("get_news_list", r -> list(page(dated(news, r), r).stream()
                .map(x -> obj("time", TS.format(x.at), "subject", x.subject, "content", x.content, "flag", x.flag)).collect(Collectors.toList())));

        // set-top box bundling (DstbApi reads its error text from mesg)
        on("dstb_get_bundle_code", r -> obj("code", "KB" + main(r.acc).id + "88", "mesg", ""));
        on("send_bundle_code", r -> {
            if (!("KB" + main(r.acc).id + "88").equals(r.need("code"))) throw new Err("綁定碼錯誤");
            return obj("mesg", "");
        });
        on("dstb_send_bundle_code", r -> {
            String code = r.need("code");
            if (accounts.values().stream().noneMatch(a -> code.equals("KB" + a.id + "88"))) throw new Err("綁定碼錯誤");
            bundles.put(code, r.need("mac"));
            return obj("mesg", "");
        });
        on("unbundle", r -> {
            if (bundles.remove(r.need("code")) == null) throw new Err("此綁定碼尚未綁定");
            return obj("mesg", "");
        });
    }

    // ---------------------------------------------------------------- helpers of the funcs

    Account main(Account a) { return a.master == null ? a : accounts.get(a.master); }

    /** the main account, refused for a sub-account */
    Account master(Req r) {
        if (r.acc.master != null) throw new Err("子帳號無此權限");
        return r.acc;
    }

    Account sub(Req r) {
        Account m = master(r);
        String id = r.need("user_id");
        return accounts.values().stream().filter(a -> m.user.equals(a.master) && a.id.equals(id)).findFirst()
                .orElseThrow(() -> new Err("查無此子帳號"));
    }

    /** the camera dipsid of the account (own) or also of the relatives it cares for */
    Cam cam(Req r, boolean own) {
        String id = r.need("dipsid");
        Cam c = cams.get(id);
        String me = main(r.acc).user;
        if (c == null || !(c.owner.equals(me) || !own && caresFor(me, c.owner))) throw new Err("查無此攝影機：" + id);
        return c;
    }

    /** a camera that can take a command now */
    Cam live(Req r, boolean own) {
        Cam c = cam(r, own);
        if (!c.bill.isEmpty()) throw new Err(c.bill);
        if (!c.online) throw new Err("攝影機未連線，請確認攝影機電源及網路。(H201)");
        return c;
    }

    Cam ptz(Req r) {
        Cam c = live(r, false);
        if (c.ptz != 1) throw new Err("此攝影機不支援鏡頭轉動");
        return c;
    }

    boolean caresFor(String carer, String cared) { return rels.stream().anyMatch(x -> x.carer.equals(carer) && x.cared.equals(cared)); }

    /** the AI service of the account: func2 = cameras for AI, else the AI tab */
    Account ai(Req r, boolean func2) {
        Account m = main(r.acc);
        if ((func2 ? m.AI_func2 : m.AI_func) != 1) throw new Err("尚未申辦 AI 影像告警服務");
        return m;
    }

    /** how many cameras may detect persons: trial cameras while the trial runs, plus the bought ones */
    static int quota(Account m) {
        LocalDate until = day(m.AI_trial_date);
        boolean expired = m.AI_trial_flag == 1 && (until == null || until.isBefore(LocalDate.now()));
        return (expired ? 0 : m.AI_ipcam_num) + Math.max(0, m.AI_ipcam_num2);
    }

    static boolean slot(JsonObject s, String k, String re) {
        return s.has(k) && s.get(k).isJsonPrimitive() && s.get(k).getAsString().matches(re);
    }

    Account alarm(Req r) {
        Account m = main(r.acc);
        if (!"1".equals(m.pkg)) throw new Err("尚未申辦居家保全服務");
        return m;
    }

    Cpe cpe(Account m, String mac) {
        return m.cpes.stream().filter(x -> x.mac.equals(mac)).findFirst().orElseThrow(() -> new Err("查無此設備：" + mac));
    }

    Rel rel(Req r) {
        String me = main(r.acc).user, id = r.need("user_id");
        boolean care = "1".equals(r.get("care"));
        for (Rel x : rels)
            if ((care ? x.carer : x.cared).equals(me) && accounts.get(care ? x.cared : x.carer).id.equals(id)) return x;
        throw new Err("查無此親友");
    }

    Account contactsOf(Req r) {
        Account m = main(r.acc);
        String id = r.get("user_id");
        if (id.isEmpty() || id.equals("0") || id.equals(m.id)) return m;
        for (Account a : accounts.values()) if (a.id.equals(id) && a.master == null && caresFor(m.user, a.user)) return a;
        throw new Err("查無此用戶");
    }

    /** the main account and its sub-accounts */
    List<Account> group(Account m) {
        List<Account> l = new ArrayList<>(Collections.singletonList(m));
        for (Account x : accounts.values()) if (m.user.equals(x.master)) l.add(x);
        return l;
    }

    Account contact(Req r, String id) {
        return group(main(r.acc)).stream().filter(a -> a.id.equals(id)).findFirst().orElseThrow(() -> new Err("查無此聯絡人：" + id));
    }

    int nextId() {
        int n = 3000;
        for (Account a : accounts.values()) n = Math.max(n, Integer.parseInt(a.id));
        return n + 1;
    }

    void log(Account a, String what) { main(a).log.add(0, new Entry(LocalDateTime.now().withNano(0), "", a.user + "：" + what, "")); }

    /** the account's alerts, filtered as the app asks: date1/date2, read, human, dipsid (camera or sensor mac) */
    List<Alert> alerts(Req r) {
        LocalDate d1 = day(r.get("date1")), d2 = day(r.get("date2"));
        String read = r.get("read"), mac = r.get("dipsid");
        boolean human = "1".equals(r.get("human"));
        return main(r.acc).alerts.stream().filter(x -> in(x.at, d1, d2) && (read.isEmpty() || read.equals(x.read ? "1" : "0"))
                && (!human || x.human) && (mac.isEmpty() || mac.equals(x.dipsid))).collect(Collectors.toList());
    }

    List<Entry> dated(List<Entry> all, Req r) {
        LocalDate d1 = day(r.get("date1")), d2 = day(r.get("date2"));
        return all.stream().filter(x -> in(x.at, d1, d2)).collect(Collectors.toList());
    }

    static boolean in(LocalDateTime at, LocalDate d1, LocalDate d2) {
        return (d1 == null || !at.toLocalDate().isBefore(d1)) && (d2 == null || !at.toLocalDate().isAfter(d2));
    }

    /** index: 0 for the first page, else the 1-based position of the first item; amount: how many */
    static <T> List<T> page(List<T> all, Req r) {
        int index = r.get("index").isEmpty() ? 0 : r.num("index"), amount = r.get("amount").isEmpty() ? 50 : r.num("amount");
        int from = Math.min(all.size(), Math.max(0, index - 1));
        return all.subList(from, Math.min(all.size(), from + Math.max(0, amount)));
    }

    /** yyyy-M-d anywhere in s (a trailing '+' or time is fine), or null */
    static LocalDate day(String s) {
        Matcher m = YMD.matcher(s == null ? "" : s);
        if (!m.find()) return null;
        try {
            return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The recordings of a camera for a day and hour, newest first: continuous (a file every 10 minutes while
     * continuous_rec is 2, for continuous_rec_day days; mp4_url "" so the app asks get_continuous_fileurl),
     * ffw (one time-lapse file a day for ffw_day days, hour ignored), event (clips at :00, :20, :40 while event_rec, 30 days).
     */
    static List<JsonObject> recordings(Cam c, String type, LocalDate day, int hour) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        List<JsonObject> out = new ArrayList<>();
        if (day == null || day.isAfter(today)) return out;
        switch (type) {
            case "continuous":
                if (c.continuous_rec != 2 || day.isBefore(today.minusDays(c.continuous_rec_day))) break;
                for (int m = 50; m >= 0; m -= 10) {
                    LocalDateTime t = day.atTime(hour, m);
                    if (!t.isAfter(now)) out.add(obj("time", DASH.format(t), "mp4_url", ""));
                }
                break;
            case "ffw":
                for (int d = 1; d <= c.ffw_day; d++) {
                    String t = DAY.format(today.minusDays(d));
                    out.add(obj("time", t, "mp4_url", url(c, "ffw", t, "mp4")));
                }
                break;
            case "event":
                if (c.event_rec == 0 || day.isBefore(today.minusDays(30))) break;
                for (int m = 40; m >= 0; m -= 20) {
                    LocalDateTime t = day.atTime(hour, m);
                    if (t.isAfter(now)) continue;
                    String s = DASH.format(t);
                    out.add(obj("time", s, "mp4_url", url(c, "event", s, "mp4"), "jpg_url", url(c, "event", s, "jpg"),
                            "gif_url", url(c, "event", s, "gif"), "memo", m == 20 ? "人形偵測" : "移動偵測"));
                }
                break;
            default:
                throw new Err("參數錯誤：type");
        }
        return out;
    }

    static String url(Cam c, String type, String time, String ext) {
        String file = time.contains("/") ? time.replace("/", "") : FILE.format(LocalDateTime.parse(time, DASH));
        return BASE + "/streaming1.php?key=" + c.dipsid + "&type=" + type + "&file=" + file + "." + ext;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], v == null ? "" : v.toString());
        }
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/streaming1.php")) media(x);
            else if (path.startsWith("/audio/toserver.cgi")) talk(x);
            else if (path.startsWith("/page/")) page(x, path.substring(6));
            else api(x);
        } finally {
            x.close();
        }
    }

    void api(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String query = x.getRequestURI().getRawQuery();
        Map<String, String> p = form(query == null ? body : query + "&" + body);
        JsonObject reply;
        synchronized (this) {
            reply = down.contains(p.getOrDefault("func", "")) ? null : call(p);
        }
        if (reply == null) send(x, 500, "text/plain; charset=UTF-8", "Internal Server Error\n".getBytes(UTF_8));
        else send(x, 200, "application/json; charset=UTF-8", (GSON.toJson(reply) + "\n").getBytes(UTF_8));
    }

    /** answers one func: {"status":"OK","msg":"",...} or {"status":"ERR","msg":...} */
    JsonObject call(Map<String, String> p) {
        String func = p.getOrDefault("func", "");
        JsonObject out = obj("status", "OK", "msg", "");
        try {
            Fn fn = funcs.get(func);
            if (func.isEmpty()) throw new Err("缺少必要參數：func");
            if (fn == null) throw new Err("不支援的功能：" + func);
            Req r = new Req(p);
            if (!OPEN.contains(func)) {
                String user = sessions.get(r.get("auth_key"));
                r.acc = user == null ? null : accounts.get(user);
                if (r.acc == null) throw new Err("登入資訊已失效，請重新登入。(H109)");
            }
            if (fail.containsKey(func)) throw new Err(fail.get(func));
            for (Map.Entry<String, JsonElement> e : fn.run(r).entrySet()) out.add(e.getKey(), e.getValue());
        } catch (Err e) {
            out = obj("status", "ERR", "msg", e.getMessage(), "mesg", e.getMessage());
        } catch (RuntimeException e) {
            out = obj("status", "ERR", "msg", "系統忙碌中，請稍後再試。(H101) " + e, "mesg", "H101");
        }
        return out;
    }

    /** form fields; values are URL-decoded where they decode, else kept raw (JSON blobs and '+' may come raw) */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            String v = kv.substring(i + 1);
            try {
                v = URLDecoder.decode(v, UTF_8);
            } catch (IllegalArgumentException ignored) {
                // not encoded: keep it as sent
            }
            m.putIfAbsent(kv.substring(0, i).trim(), v);
        }
        return m;
    }

    /** the recording or picture behind a URL that url() made: for a recording a few hundred fixed bytes derived from the
     *  URL; for a picture a real jpg or gif, a 160x90 frame in one colour taken from the URL, which it keeps as its comment */
    void media(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        Map<String, String> q = form(x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery());
        String file = q.getOrDefault("file", "");
        if (!cams.containsKey(q.getOrDefault("key", "")) || !file.contains(".")) {
            send(x, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        String ext = file.substring(file.lastIndexOf('.') + 1);
        boolean jpg = ext.equals("jpg");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] tag = (q.get("key") + "/" + q.get("type") + "/" + file + " ").getBytes(UTF_8);
        if (jpg || ext.equals("gif")) {
            BufferedImage frame = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int colour = Arrays.hashCode(tag) & 0xFFFFFF;
            for (int i = 0; i < 160 * 90; i++) frame.setRGB(i % 160, i / 160, colour);
            ImageIO.write(frame, jpg ? "jpeg" : "gif", o);
            byte[] image = o.toByteArray();
            // the comment: a JPEG COM segment after the start marker, a GIF comment extension before the trailer
            int at = jpg ? 2 : image.length - 1;
            o.reset();
            o.write(image, 0, at);
            o.write(jpg ? new byte[]{(byte) 0xFF, (byte) 0xFE, 0, (byte) (tag.length + 2)} : new byte[]{0x21, (byte) 0xFE, (byte) tag.length});
            o.write(tag);
            if (!jpg) o.write(0);
            o.write(image, at, image.length - at);
        } else {
            o.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 1, 0x10, 'f', 'r', 'e', 'e'});
            while (o.size() < 300) o.write(tag, 0, Math.min(tag.length, 300 - o.size()));
        }
        send(x, 200, ext.equals("mp4") ? "video/mp4" : "image/" + (jpg ? "jpeg" : ext), o.toByteArray());
    }

    /** a camera's talk-back endpoint: Basic auth with the camera's account; the audio is kept as it streams in */
    void talk(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Cam cam = null;
        if (auth != null && auth.trim().startsWith("Basic ")) {
            String cred;
            try {
                cred = new String(Base64.getMimeDecoder().decode(auth.trim().substring(6).trim()), UTF_8);
            } catch (IllegalArgumentException e) {
                cred = "";
            }
            synchronized (this) {
                for (Cam c : cams.values()) if (cred.equals(c.account + ":" + c.passwd)) cam = c;
            }
        }
        if (cam == null) {
            send(x, 401, "text/plain", "Unauthorized".getBytes(UTF_8));
            return;
        }
        ByteArrayOutputStream got;
        synchronized (this) {
            got = talk.computeIfAbsent(cam.dipsid, k -> new ByteArrayOutputStream());
        }
        InputStream in = x.getRequestBody();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0; ) synchronized (this) { got.write(buf, 0, n); }
        } catch (IOException e) {
            return; // the app hung up: what came is kept
        }
        send(x, 200, "text/plain", "OK".getBytes(UTF_8));
    }

    /** the pages and the picture of the message table (H982, H995, H996) */
    void page(HttpExchange x, String name) throws IOException {
        x.getRequestBody().readAllBytes();
        if (name.endsWith(".png")) {
            send(x, 200, "image/png", Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
            return;
        }
        String title = name.startsWith("ai_promo") ? "AI 影像告警服務" : name.startsWith("personal") ? "個人資料保護聲明" : "居家保全服務";
        send(x, 200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>歡迎洽詢客服專線 0800-080-123。</p></body></html>").getBytes(UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
