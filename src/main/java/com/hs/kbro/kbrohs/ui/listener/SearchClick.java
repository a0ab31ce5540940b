/*
 * Opens a search dialog whose start-time button leads through a date picker and then an hour-range
 * picker. The chosen date picks a VideoFileList from fsMap, and the chosen hour is written into
 * that fragment's searchData calendars, arguments and date. The confirm button then shows the
 * activity's progress dialog and moves the pager to that fragment's index in fs. After a short
 * delay it asks the fragment, on the UI thread, to clean its files if it is loading. The listeners
 * share list, m_Calendar, Start_date and Start_hour, so a date must be chosen before an hour, and
 * both before confirm.
 */
package com.hs.kbro.kbrohs.ui.listener;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.fragment.VideoFileList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SearchClick implements View.OnClickListener {


    /**
     * Keyed by "year-month-day" with a zero-based month, as built in the date listener.
     */
    HashMap<String, Fragment> fsMap;
    /**
     * The pager's pages in order: an index here is the position passed to setCurrentItem.
     */
    ArrayList<Fragment> fs;
    /**
     * Set by the date listener from fsMap; stays null until a date has been chosen.
     */
    VideoFileList list;
    KbroActivity act;
    ViewPager2 pager;
    /**
     * Rebound each time onClick builds a new dialog; the hour listener writes into whichever
     * button was bound last.
     */
    Button Start_Time;


    public SearchClick(KbroActivity act, ArrayList<Fragment> fs,HashMap<String, Fragment> fsMap, ViewPager2 pager) {
        this.act = act;
        this.fs = fs;
        this.fsMap = fsMap;
        this.pager = pager;
    }

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    int Dayhour = 1;

    public void setDayhour(int x) {
        Dayhour = x;
    }

    public int getDayhour() {
        return Dayhour;
    }

    /**
     * How many days before the picker's start date may still be selected (see
     * showCalendarFromDepartureDate).
     */
    int continuous_rec_day;
    public void setContinuous_rec_day(int x) { continuous_rec_day = x; }

    @Override
    public void onClick(View v) {
        // A fresh dialog is built on every click, and touches outside it do not dismiss it.
        Dialog dialog = new Dialog(act, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_videofile_search);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogStyle);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        Start_Time = (Button) dialog.findViewById(R.id.Start_Time);
        Button Start_Bt_YES = (Button) dialog.findViewById(R.id.Bt_YES);
        Button Start_Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
        Start_Bt_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Start_Bt_YES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm does nothing until the hour listener has written a time range into the
                // button.
                if (!Start_Time.getText().equals("")) {

                    act.showProgressDialog();
                    // Finds the chosen fragment by identity in fs, so its index can be used as the
                    // pager position.
                    for (int j = 0; j < fs.size(); j++) {
                        if (fs.get(j) == list) {
                            pager.setCurrentItem(j, false);
                            // Waits 100 ms off the UI thread after the page switch, then posts the
                            // cleanFile check back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (list.checkLoading()) {
                                                list.cleanFile();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                    // Dismissed at once, without waiting for the delayed thread.
                    dialog.dismiss();
                }
            }
        });
        Start_Time.setOnClickListener(TimeListner);
    }


    /**
     * Twenty-four labels whose index equals the hour, so the picker value 0..23 is used directly
     * as the hour.
     */
    public String[] datePickerTime = {"00:00~00:59", "01:00~01:59", "02:00~02:59", "03:00~03:59", "04:00~04:59", "05:00~05:59", "06:00~06:59", "07:00~07:59",
            "08:00~08:59", "09:00~09:59", "10:00~10:59", "11:00~11:59", "12:00~12:59", "13:00~13:59", "14:00~14:59", "15:00~15:59",
            "16:00~16:59", "17:00~17:59", "18:00~18:59", "19:00~19:59", "20:00~20:59", "21:00~21:59", "22:00~22:59", "23:00~23:59"};

    /**
     * Captured when this listener is built; supplies the date picker's initial date and the anchor
     * for its minimum date.
     */
    private Calendar new_Calendar = Calendar.getInstance();
    /**
     * Receives the date and then the hour; clones of it are handed out, so later picks don't
     * change earlier searchData values.
     */
    private Calendar m_Calendar = Calendar.getInstance();

    String Start_date = "";
    String Start_hour = "";
    int year_x, month_x, day_x,hour_x;

    DatePickerDialog.OnDateSetListener departureDatePickerLstner = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            m_Calendar.set(Calendar.YEAR, year);
            m_Calendar.set(Calendar.MONTH, monthOfYear);
            m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Month here is zero-based: 5 March 2024 gives the key "2024-2-5", while month_x
            // stores 3.
            list = (VideoFileList)fsMap.get(year + "-" + monthOfYear + "-" + dayOfMonth);
            year_x=year;
            month_x=monthOfYear+1;
            day_x=dayOfMonth;

            // For 5 March 2024 this gives "2024-03-05".
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            Start_date = sDateFormat.format(m_Calendar.getTime());

            View vTime = View.inflate(act.getApplicationContext(), R.layout.dialog_timedialog, null);
            // hour-range picker
            final NumberPicker myTimePicker = (NumberPicker) vTime.findViewById(R.id.Picker_Date);
            myTimePicker.setDisplayedValues(datePickerTime);
            myTimePicker.setMinValue(0);
            myTimePicker.setMaxValue(datePickerTime.length - 1);
            // Starts on the first range, 00:00~00:59.
            myTimePicker.setValue(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setView(vTime);
            builder.setTitle(R.string.VideoFileInStartTime);
            builder.setPositiveButton(R.string.DOIT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Zero-pads single digits: value 7 gives "07", so the button reads
                            // "2024-03-05 07:00~07:59" and hour_x becomes 7.
                            if (myTimePicker.getValue() < 10) {
                                Start_hour = "0" + String.valueOf(myTimePicker.getValue());
                            } else {
                                Start_hour = String.valueOf(myTimePicker.getValue());
                            }

                            Start_Time.setText(Start_date + " " + Start_hour + ":00~" + Start_hour + ":59");
                            hour_x=Integer.parseInt(Start_hour);
                            m_Calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(Start_hour));
                            // Start, end and fetch all get separate copies set to the same chosen
                            // hour.
                            list.searchData.start_Calendar = (Calendar) m_Calendar.clone();
                            list.searchData.end_Calendar = (Calendar) m_Calendar.clone();
                            list.searchData.fetch_Calendar = (Calendar) m_Calendar.clone();
                            list.getArguments().putSerializable("searchTime",m_Calendar.getTime());
                            list.setDate(m_Calendar.getTime());
                        }
                    });
            builder.show();
        }
    };

    View.OnClickListener TimeListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.Start_Time) {
                Log.d("HsuVideoList", "SearchCalendar : " + new_Calendar.get(Calendar.YEAR) + ":" + new_Calendar.get(Calendar.MONTH) + ":" + new_Calendar.get(Calendar.DAY_OF_MONTH) + " [" + continuous_rec_day + "]");
                // The helper returns a hidden dialog; show() here makes it visible.
                showCalendarFromDepartureDate(act, new_Calendar.get(Calendar.YEAR), new_Calendar.get(Calendar.MONTH), new_Calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        }
    };


    DatePickerDialog showCalendarFromDepartureDate(Context context, int year, int month,
                                                   int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Calendar normalizes an out-of-range day: with 3 March 2024 and 7 days this becomes 25
        // February 2024.
        calendar.set(year, month, dayOfMonth - continuous_rec_day);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, departureDatePickerLstner, year, month, dayOfMonth);
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        // The latest selectable date is now, so future days can't be picked.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.hide();
        return datePickerDialog;
    }
}
