/*
 * Wraps a list owned by the caller and presents it shifted by one slot, with item n of the wrapped
 * list at position n+1. Adds go straight to the wrapped list, so the caller's list changes as
 * well.
 */
package com.hs.kbro.kbrohs.data;

import java.util.ArrayList;
import java.util.Collection;

public class CamVideoFileArray extends ArrayList<CamVideoFile> {
    ArrayList<CamVideoFile> list;
    public CamVideoFileArray(ArrayList<CamVideoFile> list) {
        super();
        this.list = list;
    }
    @Override public boolean add(CamVideoFile cvf){return list.add(cvf);}
    @Override public boolean addAll(Collection<? extends CamVideoFile> c){
        return list.addAll(c);
    }
    // index 0 is an empty placeholder entry; real items are shifted by one
    @Override public CamVideoFile get(int index){
        if (index == 0) return new CamVideoFile("", "");
        return list.get(index - 1);
    }
    /**
     * One more than the wrapped list to count slot 0, so an empty list gives a size of 1.
     */
    @Override public int size() {return list.size() + 1;}
}
