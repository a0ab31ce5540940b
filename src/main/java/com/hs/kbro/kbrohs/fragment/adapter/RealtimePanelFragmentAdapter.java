/*
 * Supplies a view pager with one PanelFragment per PanelData entry, passing each entry's fields to
 * the fragment as argument keys. The page count follows the list given to the constructor, which
 * the adapter keeps by reference, and each page's fragment is built on demand by getItem.
 */
package com.hs.kbro.kbrohs.fragment.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.hs.kbro.kbrohs.fragment.sub.PanelFragment;

import java.util.ArrayList;

public class RealtimePanelFragmentAdapter extends FragmentStatePagerAdapter {

    ArrayList<PanelData> datas;
    Context context;

    public RealtimePanelFragmentAdapter(Context context, FragmentManager fm, ArrayList<PanelData> datas){
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed;
        // the others stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.datas = datas;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position){
        PanelData pd = datas.get(position);

        PanelFragment panelFragment = new PanelFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pd.position);
        bundle.putInt("pos2", pd.position2);
        bundle.putInt("pos3", pd.position2);
        bundle.putBoolean("finalPage", pd.finalPage);
        bundle.putIntegerArrayList("list", pd.list);
        StringBuffer sb = new StringBuffer();
        // Resolves each string resource id in the list and puts a comma after each one, so ids for
        // "A" and "B" give "A,B,", and an empty list gives an empty string.
        for(int i = 0; i <pd.list.size(); i++){
            sb.append(context.getString(pd.list.get(i)));
            sb.append(",");
        }

        bundle.putString("buff", sb.toString());

        panelFragment.setArguments(bundle);
        return panelFragment;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    public static class PanelData{
        public int position;
        public int position2;
        public ArrayList<Integer> list;
        public boolean finalPage = false;
        public PanelData(int position, int position2, ArrayList<Integer> list){
            this.position = position;
            this.position2 = position2;
            this.list = list;
        }

        public PanelData(int position, int position2, ArrayList<Integer> list, boolean finalPage){
            this.position = position;
            this.position2 = position2;
            this.list = list;
            this.finalPage = finalPage;
        }
    }
}
