/*
 * Title bar view that inflates its layout into itself, looks up its images, text and buttons, and
 * lets callers show or hide them. The back button finishes the hosting Activity, and click
 * listeners set on this view go to the search button instead.
 */
package com.hs.kbro.kbrohs.header;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

public class KbroTitle extends RelativeLayout {

	public Button Bt_Menu, Bt_Back, Bt_Search;
	public ImageView Img_Title, Img_Check;
	public TextView Text_Title;
	
	public KbroTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater lf = LayoutInflater.from(context);
		// Inflating with this view as root attaches the children, so every findViewById below
		// depends on this line running first.
		lf.inflate(R.layout.layout_title, this);
		
		// Image
		Img_Title = (ImageView) findViewById(R.id.Img_Title);
		Img_Check = (ImageView) findViewById(R.id.Img_Check);
		
		// Text
		Text_Title = (TextView) findViewById(R.id.Text_Title);
		
		// Button
		Bt_Search = (Button) findViewById(R.id.Bt_Search);
		Bt_Menu = (Button) findViewById(R.id.Bt_Menu);
		Bt_Back = (Button) findViewById(R.id.Bt_Back);
		// The context is cast to Activity on click, so this view must be created with an Activity
		// context or the cast fails.
		Bt_Back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});
	}
	
	/**
	 * INVISIBLE keeps each hidden element's space in the layout, and the check image is always
	 * hidden here; the four-argument overload then shows it again if asked.
	 */
	public void setTitle(boolean img, boolean text, boolean search){
		
		Img_Title.setVisibility((img)? View.VISIBLE : View.INVISIBLE);
		Text_Title.setVisibility((text)? View.VISIBLE : View.INVISIBLE);
		Bt_Search.setVisibility((search)? View.VISIBLE : View.INVISIBLE);
		
		Img_Check.setVisibility(View.INVISIBLE);
	}

	public void setTitle(boolean img, boolean text, boolean search, boolean mapChk){
		
		setTitle(img, text, search);
		Img_Check.setVisibility((mapChk)? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Exactly one of menu and back is shown, and GONE frees the space of the other.
	 */
	public void hasMenu(boolean b){
		if(b){
			Bt_Menu.setVisibility(View.VISIBLE);
			Bt_Back.setVisibility(View.GONE);
		}else{
			Bt_Menu.setVisibility(View.GONE);
			Bt_Back.setVisibility(View.VISIBLE);
		}
	}
	
	public void setText(String text){
		Text_Title.setText(text);
	}
	
	public void setText(int text){
		Text_Title.setText(text);
	}
	
	/**
	 * A null listener only disables the check image; any listener attached earlier stays in place.
	 */
	public void setCheck(OnClickListener click){
		if(click == null){
			Img_Check.setEnabled(false);
		}else{
			Img_Check.setEnabled(true);
			Img_Check.setOnClickListener(click);
		}
	}
	
	/**
	 * Clicks on the bar itself get no listener from this; the listener is attached to the search
	 * button.
	 */
	@Override
	public void setOnClickListener(OnClickListener click){
		Bt_Search.setOnClickListener(click);
	}
	
}
