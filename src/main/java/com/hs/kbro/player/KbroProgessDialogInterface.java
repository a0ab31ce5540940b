/*
 * Progress and message dialogs a host activity offers; VideoFragmentSimple calls
 * showProgressDialog on its activity.
 */
package com.hs.kbro.player;

import android.view.View;

public interface KbroProgessDialogInterface {
    public void showProgressDialog();
    public void closeProgressDialog();
    public void openDialog(String msg);
    public void openDialog(String msg, View.OnClickListener retry, View.OnClickListener cancel);
}
