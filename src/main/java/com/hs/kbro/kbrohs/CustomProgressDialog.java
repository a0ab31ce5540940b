/*
 * A Dialog subclass used as a progress indicator; createCustomDialog builds one with the
 * CustomProgressDialog style and the customprogressdialog layout, centred on screen, and keeps it
 * in a static field that setDialog can also replace.
 */
package com.hs.kbro.kbrohs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

public class CustomProgressDialog extends Dialog
{
	private Context context = null;

	/**
	 * Shared by all instances: it holds the dialog created or set last, along with that dialog's
	 * context.
	 */
	private static CustomProgressDialog customProgressDialog = null;
	
	public CustomProgressDialog(Context context)
	{
		super(context);
		this.context=context;
	}
	
	public CustomProgressDialog(Context context, int theme)
	{
		super(context, theme);
		this.context=context;
	}

	public static void setDialog(CustomProgressDialog d) {
		customProgressDialog = d;
	}
	
	public static CustomProgressDialog createCustomDialog(Context context)
	{
		customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.customprogressdialog);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return customProgressDialog;
	}
 
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (customProgressDialog == null){
			return;
		}
		
	}

	/**
	 * Ignores strTitle and returns the static last-created dialog, which may not be this instance.
	 */
	public CustomProgressDialog setTitile(String strTitle)
	{
		return customProgressDialog;
	}
 

}
