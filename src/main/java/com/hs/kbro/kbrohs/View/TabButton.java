/*
 * Tab-style button whose inflated layout and look are chosen from its own view ID. The two warning
 * IDs use a second layout and every other ID uses the default one. setImageClick and
 * setImageUnClick switch on the ID to set the icon, background and text colour for the selected
 * and normal states. The constructor applies the normal state straight away. An ID outside the
 * four handled cases is left untouched by both methods.
 */
package com.hs.kbro.kbrohs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

public class TabButton extends RelativeLayout {
    ImageView  img;
    TextView text;


    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getId() already returns the android:id from the XML attributes handed to super, which is
        // why the ID can pick the layout here.
        if (getId() == R.id.Layout_Warning || getId() == R.id.Layout_Warning_All ) {
            LayoutInflater.from(context).inflate(R.layout.layout_tabbutton2, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_tabbutton, this);
        }
        img = findViewById(R.id.Img);
        text = findViewById(R.id.Text);

        // Puts the button in its normal state. setImageUnClick is also the only place that sets
        // the label text, so the text exists from construction on.
        setImageUnClick();

    }

    public void setImageClick() {
        switch (getId()){
            case R.id.Layout_Video:
                img.setImageResource(R.drawable.item_icon108);
                this.setBackgroundResource(R.drawable.item_bg114);
                // Only colours change here; the label text set in the normal state is kept.
                text.setTextColor(getResources().getColor(R.color.WarningHistoryRed));
                break;
            case R.id.Layout_Msg:
                img.setImageResource(R.drawable.item_icon110);
                this.setBackgroundResource(R.drawable.item_bg114);
                text.setTextColor(getResources().getColor(R.color.WarningHistoryRed));
                break;
            case R.id.Layout_Warning:
            // Both warning IDs share one selected look; they differ only in the label text set by
            // setImageUnClick.
            case R.id.Layout_Warning_All:
                // The icon stays GONE for warning buttons, because neither method makes it visible
                // again.
                img.setVisibility(View.GONE);
                this.setBackgroundResource(R.drawable.runded_btn_warning_selected);
                text.setTextColor(getResources().getColor(R.color.colorWarningSubtitle));
                break;
        }
    }


    public void setImageUnClick() {
        switch (getId()){
            case R.id.Layout_Video:
                img.setImageResource(R.drawable.item_icon107);
                // Clears the selected background that setImageClick may have set, so the video and
                // message tabs have no background when not selected.
                this.setBackground(null);
                text.setText(R.string.WarningHistoryVideoTitle);
                text.setTextColor(getResources().getColor(R.color.colorSetTitle));
                break;
            case R.id.Layout_Msg:
                img.setImageResource(R.drawable.item_icon109);
                this.setBackground(null);
                text.setText(R.string.WarningHistoryMsgTitle);
                text.setTextColor(getResources().getColor(R.color.colorSetTitle));
                break;
            case R.id.Layout_Warning:
                img.setVisibility(View.GONE);
                // Warning buttons keep a background in both states, switching between the normal
                // and selected shapes.
                this.setBackgroundResource(R.drawable.runded_btn_warning_normal);
                text.setText(R.string.WarningHistoryVideoSubtitle);
                text.setTextColor(getResources().getColor(R.color.colorWhite));
                break;
            case R.id.Layout_Warning_All:
                img.setVisibility(View.GONE);
                this.setBackgroundResource(R.drawable.runded_btn_warning_normal);
                text.setText(R.string.WarningHistoryVideoAllSubtitle);
                text.setTextColor(getResources().getColor(R.color.colorWhite));
                break;
        }
    }

    public ImageView getImg() {
        return img;
    }

    public TextView getText() {
        return text;
    }
}
