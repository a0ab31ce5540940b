/*
 * Compound radio item that inflates a radio button, an image and a text into a LinearLayout and
 * implements Checkable by delegating to the inner radio button. A click anywhere on the layout
 * checks the radio. The radio's change listener then shows the text, enables the image and
 * unchecks every other member of the array passed to setGroup. This gives single-choice behaviour
 * across separate views.
 */
package com.hs.kbro.kbrohs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

public class RadioComplex extends LinearLayout implements Checkable, View.OnClickListener {
    TextView text;
    ImageView img;
    RadioButton radio;
    RadioComplex[] group;

    public RadioComplex(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_custom_radiobuttom_with_img_and_text, this);
        radio = findViewById(R.id.radioButton);
        img = findViewById(R.id.image);
        // Starts disabled to match the unchecked radio; the listener enables it when the radio
        // becomes checked.
        img.setEnabled(false);
        text = findViewById(R.id.text);

        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                text.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                img.setEnabled(isChecked);
                // With no group set, checking this item leaves the other items unchanged.
                if(isChecked && group!=null)
                {
                    for(RadioComplex btn:group)
                    {
                        // Skips itself. Unchecking the others fires their listeners with isChecked
                        // false, which hides their text and dims their image without looping back
                        // through the group.
                        if(btn == RadioComplex.this) continue;
                        btn.setChecked(false);
                    }
                }
            }
        });

        this.setOnClickListener(this);
    }

    public void setImage(int res) {
        this.img.setImageResource(res);
    }

    @Override
    public void setChecked(boolean checked) {
        radio.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return radio.isChecked();
    }

    @Override
    public void toggle() {
        radio.toggle();
    }

    public void setGroup(RadioComplex[] comps){
        group = comps;
    }

    @Override
    public void onClick(View view) {
        radio.setChecked(true);
    }
}
