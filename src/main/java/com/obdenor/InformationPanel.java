/*
 * Information strip for a camera view. It inflates its layout and shows the camera name, and it
 * hands its widgets and its FullScreenCam button to the Sky that SkyView creates.
 */
package com.obdenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.ui.Cutview;

public class InformationPanel extends RelativeLayout {
    public Sky sky;
    TextView title;
    String location;
    public InformationPanel(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
        LayoutInflater.from(context).inflate(R.layout.layout_panel_information, this);
        title=(TextView)this.findViewById(R.id.Text_Information);
        // Both start hidden; setSky later shows the image and, outside a Cutview context, the
        // catch button.
        this.findViewById(R.id.Img_Information).setVisibility(View.GONE);
        this.findViewById(R.id.Bt_Catch).setVisibility(View.INVISIBLE);
    }
    public void  setSky(Sky newSky,SkyView skyView){
        // Stores this panel's widgets in the given Sky so they can be updated through it. The
        // FullScreenCam also gets references to the Sky and SkyView for its click handler.
        newSky.Text_Information= title;

        newSky.Img_Information= (ImageView)this.findViewById(R.id.Img_Information);
        newSky.Bt_Information=(Button) this.findViewById(R.id.Bt_Information);

        newSky.Bt_Catch=(ImageView)this.findViewById(R.id.Bt_Catch);
        newSky.fullScreenBtn=(FullScreenCam)this.findViewById(R.id.Img_full);
        newSky.fullScreenBtn.sky=newSky;
        newSky.fullScreenBtn.skyView=skyView;
        this.findViewById(R.id.Img_Information).setVisibility(View.VISIBLE);
        if(!(getContext() instanceof Cutview)){
            this.findViewById(R.id.Bt_Catch).setVisibility(View.VISIBLE);
        }

    }
    public void setCamVideoFile(CamVideoFile newCamFile,String url,String dipsid){
        FullScreenCam full=(FullScreenCam)this.findViewById(R.id.Img_full);
        full.camVideoFile=newCamFile;
        // Copies the name last passed to setInformation, so calling this first leaves the button's
        // location null.
        full.location=location;
        full.dipsid=dipsid;
        full.url=url;
    }
    public void setInformation(String name){
        location=name;
        title.setText(name);
    }
}
