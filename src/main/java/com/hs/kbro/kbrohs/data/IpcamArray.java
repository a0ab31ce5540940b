/*
 * Presents two static lists on MyApplication, mainIpcamList followed by sidekickIpcamList, as a
 * single list. This object's own ArrayList storage is created empty, and the overridden methods do
 * not touch it, so every instance reads and writes the same shared lists. Indexes run through the
 * main list first: with 3 main and 2 sidekick cameras, index 4 is sidekick item 1.
 */
package com.hs.kbro.kbrohs.data;

import com.selvetix.vsviewer.activity.MyApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class IpcamArray extends ArrayList<Ipcam> {

    public IpcamArray() {
        super(0);
    }

    /**
     * Sorts only the main list; the sidekick list keeps its order.
     */
    @Override public void sort(Comparator<? super Ipcam> comparator) {
        MyApplication.mainIpcamList.sort(comparator);
    }
    @Override public boolean add(Ipcam ipcam){
        // Routes by care: 0 goes to the main list, any other value to the sidekick list.
        return ipcam.care == 0 ?  MyApplication.mainIpcamList.add(ipcam) : MyApplication.sidekickIpcamList.add(ipcam);
    }
    @Override public boolean addAll(Collection<? extends Ipcam> c){
        for (Ipcam ipcam:c) {
            if (ipcam.care == 0)  MyApplication.mainIpcamList.add(ipcam);
            else MyApplication.sidekickIpcamList.add(ipcam);
        }
        // Returns true even when c is empty.
        return true;
    }
    @Override public Ipcam get(int index){
        // A negative index throws from the main list's get, and an index past both lists throws
        // from the sidekick list's get.
        if (index < MyApplication.mainIpcamList.size()) return MyApplication.mainIpcamList.get(index);
        else return MyApplication.sidekickIpcamList.get(index - MyApplication.mainIpcamList.size());
    }
    // for-each 也走主人與看護兩個清單(ArrayList本身的iterator看不到它們)
    @Override public Iterator<Ipcam> iterator() {
        // Iterates over a copy, so removing through this object during a loop does not disturb the
        // loop, and the loop does not see later changes.
        ArrayList<Ipcam> all = new ArrayList<>(MyApplication.mainIpcamList);
        all.addAll(MyApplication.sidekickIpcamList);
        return all.iterator();
    }
    @Override public int size() {return MyApplication.mainIpcamList.size() + MyApplication.sidekickIpcamList.size();}
    // isEmpty, contains, indexOf, remove 與 clear 也走兩個清單
    @Override public boolean isEmpty() {return size() == 0;}
    @Override public boolean contains(Object o) {return indexOf(o) >= 0;}
    @Override public int indexOf(Object o) {
        int i = MyApplication.sidekickIpcamList.indexOf(o);
        // A match in the main list wins. Otherwise a sidekick match at i becomes main size plus i,
        // for example 3 plus 1 gives 4. No match in either list gives -1 from the main list's
        // indexOf.
        return MyApplication.mainIpcamList.contains(o) || i < 0 ? MyApplication.mainIpcamList.indexOf(o) : MyApplication.mainIpcamList.size() + i;
    }
    @Override public Ipcam remove(int index) {
        if (index < MyApplication.mainIpcamList.size()) return MyApplication.mainIpcamList.remove(index);
        else return MyApplication.sidekickIpcamList.remove(index - MyApplication.mainIpcamList.size());
    }
    /**
     * Tries the main list first and stops at the first removal, so an object held in both lists
     * loses only its main entry.
     */
    @Override public boolean remove(Object o) {return MyApplication.mainIpcamList.remove(o) || MyApplication.sidekickIpcamList.remove(o);}
    @Override public void clear() {
        MyApplication.mainIpcamList.clear();
        MyApplication.sidekickIpcamList.clear();
    }
}
