/*
 * Page-change listener for a ViewPager whose pages come from RealtimeCutview.CutViewList.
 * Selecting a page records it and highlights its indicator icon. When scrolling reaches idle, the
 * listener destroys both SkyViews of the page held in the static RealtimeCutview.rcv, calls
 * onReset on the newly selected page on the UI thread, and stores that page as the new rcv.
 */
package com.hs.kbro.kbrohs.ui.listener;

import android.app.Activity;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.fragment.RealtimeCutview;

public class CutViewSelector implements ViewPager.OnPageChangeListener  {

	Activity act;
    ImageView imgView[];
    /**
     * resumed remembers the last page that was reset, so repeated idle events without a page
     * change do not reset the same page again.
     */
    RealtimeCutview selected = null;
    RealtimeCutview resumed = null;
    Thread resetingThread = null;
    int resetingCount = 0;
    boolean isReseting = false;
    

	public CutViewSelector(Activity act, ImageView[] imgView){
		this.act = act;
		this.imgView = imgView;
	}


	@Override
	public void onPageSelected(final int position) {

		selected = RealtimeCutview.CutViewList.get(position);
		
		// Indexes imgView by the CutViewList positions, so imgView needs at least as many entries
		// as that list.
		for(int i = 0; i < RealtimeCutview.CutViewList.size(); i++){
			if(i == position){
				imgView[i].setImageResource(R.drawable.item_icon082);
			}else{
				imgView[i].setImageResource(R.drawable.item_icon083);
			}

		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
        if(state == ViewPager.SCROLL_STATE_SETTLING){
        	resetingCount = 1;
         }else if(state == ViewPager.SCROLL_STATE_IDLE){
        	 // release the previously shown cut view once another one is selected
        	 if(RealtimeCutview.rcv != null && RealtimeCutview.rcv != selected){
        		// The page is copied to a local and the static is cleared before the work is
        		// posted. This stops a later idle callback from destroying the same page twice.
        		final RealtimeCutview rcv = RealtimeCutview.rcv;
        		 RealtimeCutview.rcv = null;
        		 // The new thread only posts back to the UI thread, so both onDestroy calls run on
        		 // the main thread.
        		 new Thread(new Runnable(){
					@Override
					public void run() {
						act.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								rcv.skyView.onDestroy();
								rcv.skyView1.onDestroy();								
							}
						});
					}
        	    }).start();
        		 
           }
        	 if(selected != null && selected != resumed){
        		 resumed = selected;
        		 act.runOnUiThread(new Runnable(){
        			public void run(){
        				selected.onReset();
        			}
        		});
        		 
        		 // Assigned right away, even though onReset runs later when the posted Runnable
        		 // executes.
        		 RealtimeCutview.rcv = selected;
        	 }
         }
        
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}


}
