/*
 * Sizes Android views from a tag string of pipe-separated key and value pairs, where sizes are
 * fractions of the display size in pixels. Get lazily creates one shared parser, and set parses
 * the view's tag into a ParamData. Padding and text size are applied at once, while width, height
 * and margins go to a Renew task. Renew waits on a background thread, builds or adjusts the layout
 * params, and posts setLayoutParams back to the UI thread.
 */
package tw.velvaria.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ParamParser {

    public static ParamParser One;
    /**
     * Called from the Sized view constructors; a view with a null or empty tag is left unchanged.
     */
    public static void Get(View v_){
        if(One==null) One=new ParamParser();
        One.set(v_);
    }
    void set(View v_){
        String tag_str = (String) v_.getTag();
        if(tag_str==null||tag_str.isEmpty()){
            return;
        }

        // A tag such as name|title|width|0.5 splits into alternating keys and values. Every key
        // needs a following value, since each branch reads sub[i+1]. Values are also visited by
        // the loop, so a value spelled like a key is parsed as a key.
        String[] sub = tag_str.split("\\|");
        if(sub.length<1) return;
        // ParamData casts the view's context to Activity to read the display size.
        ParamData data=new ParamData(v_);

        for(int i=0;i<sub.length;i++) {
            if (sub[i].equals("name")) {
                data.name = sub[i + 1];
            } else if (sub[i].equals("log")) {
                data.showLog = Boolean.parseBoolean(sub[i + 1]);
            } else if (sub[i].equals("reverse")) {
                data.showReverse = Boolean.parseBoolean(sub[i + 1]);
            } else if (sub[i].equals("square")) {
                // Order matters: square only affects width or height keys that come after it, and
                // reverse only enables the logs of later keys.
                data.isSquare = Boolean.parseBoolean(sub[i + 1]);

            }else if (sub[i].equals("textsize")) {
                if (v_ instanceof TextView) {
                    // textsize scales by display height and textsize2 by display width; for
                    // example, 0.05 on a 1920 pixel tall display gives 96 px.
                    data.textsize =data.size.y * Float.parseFloat(sub[i + 1]);
                    ((TextView) v_).setTextSize(TypedValue.COMPLEX_UNIT_PX, data.textsize);
                    if(data.showReverse) Log.d("DevParser","name:"+data.name+" textsize:" + sub[i + 1]+" to "+(data.textsize/data.size.x));
                }
            }else if (sub[i].equals("textsize2")) {
                if (v_ instanceof TextView) {
                    data.textsize =data.size.x * Float.parseFloat(sub[i + 1]);
                    ((TextView) v_).setTextSize(TypedValue.COMPLEX_UNIT_PX, data.textsize);

                }

            } else if (sub[i].equals("width")) {
                data.setParam = true;
                // A fraction of display width, truncated toward zero; for example, 0.5 on a 1080
                // pixel wide display gives 540 px.
                data.width = (int) (data.size.x * Float.parseFloat(sub[i + 1]));
                if (data.isSquare) data.height = data.width;
            } else if (sub[i].equals("height")) {
                data.setParam = true;
                data.height = (int) (data.size.y * Float.parseFloat(sub[i + 1]));
                if (data.isSquare) data.width = data.height;
                if(data.showReverse) Log.d("DevParser","name:"+data.name+" ht:" + sub[i + 1]+"("+data.height+") to "+(float)data.height/data.size.x);
            } else if (sub[i].equals("height2")) {
                data.setParam = true;
                // height2 takes the height as a fraction of display width rather than height.
                data.height = (int) (data.size.x * Float.parseFloat(sub[i + 1]));
                if (data.isSquare) data.width = data.height;
            } else if (sub[i].equals("parent")) {
                data.parent = sub[i + 1];
            } else if (sub[i].equals("margintop")) {
                data.setMargin = true;
                data.marginTop = (int) (data.size.y * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("marginbottom")) {
                data.setMargin = true;
                data.marginBottom = (int) (data.size.y * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("marginright")) {
                data.setMargin = true;
                data.marginRight = (int) (data.size.x * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("marginleft")) {
                data.setMargin = true;
                data.marginLeft = (int) (data.size.x * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("paddingtop")) {
                data.setPadding = true;
                data.paddingTop = (int) (data.size.y * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("paddingbottom")) {
                data.setPadding = true;
                data.paddingBottom = (int) (data.size.y * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("paddingright")) {
                data.setPadding = true;
                data.paddingRight = (int) (data.size.x * Float.parseFloat(sub[i + 1]));
            } else if (sub[i].equals("paddingleft")) {
                data.setPadding = true;
                data.paddingLeft = (int) (data.size.x * Float.parseFloat(sub[i + 1]));
            }
        }

        if(data.showLog) Log.d("Dev",v_.getClass().toString()+" name:"+data.name+"["+data.width+","+data.height+","+data.marginLeft+","+data.marginRight+(v_ instanceof TextView?","+data.textsize:"")+"] "+data.parent+" "+data.setParam);
        // Padding sides missing from the tag keep the view's existing padding, which ParamData
        // copied in.
        if(data.setPadding){
            v_.setPadding(data.paddingLeft,data.paddingTop,data.paddingRight,data.paddingBottom);
        }
        // Size and margin changes are applied later by Renew, which reads the layout params after
        // a delay rather than during construction.
        if (data.setParam || data.setMargin) {
            new Thread(new Renew(v_,data)).start();
        }
    }
    class ParamData{
        ViewGroup.LayoutParams params;
        /**
         * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so newly built params fill the parent in
         * any dimension the tag leaves unset.
         */
        int width=-1;
        int height=-1;
        int marginLeft=0;
        int marginRight=0;
        int marginTop=0;
        int marginBottom=0;
        int paddingLeft=0;
        int paddingRight=0;
        int paddingTop=0;
        int paddingBottom=0;
        float textsize=0;
        boolean setParam=false;
        boolean setMargin=false;
        boolean setPadding=false;
        boolean isSquare=false;
        boolean showLog=false;
        boolean showReverse=false;
        String name="";
        /**
         * Selects the LayoutParams class that Renew builds when the view has none; the value must
         * match one of its case labels.
         */
        String parent="ViewGroup";
        Display display ;
        Point size;
        public ParamData(View v){
            Context t=v.getContext();
            display = ((Activity)t).getWindowManager().getDefaultDisplay();
            size=new Point();
            display.getSize(size);
            paddingLeft=v.getPaddingLeft();
            paddingRight=v.getPaddingRight();
            paddingTop=v.getPaddingTop();
            paddingBottom=v.getPaddingBottom();
        }

    }
    class Renew implements Runnable {
        View view;
        ParamData data;

        Renew(View v, ParamData d){
            view=v;
            data=d;
        }


        @Override
        public void run() {
            try {
                // The 50 ms wait comes before the view's layout params are read; an interrupt only
                // cuts the wait short.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            data.params = view.getLayoutParams();

            if (data.params == null) {

                // With no existing params, a new object of the parent's class is built from width
                // and height, with margins added if any were set; an unmatched parent name leaves
                // params null.
                switch (data.parent) {
                    case "ViewGroup":
                        // margin-capable params so the margins below can be applied
                        data.params = new ViewGroup.MarginLayoutParams(data.width , data.height);
                        if(data.setMargin) ((ViewGroup.MarginLayoutParams) data.params).setMargins(data.marginLeft, data.marginTop, data.marginRight, data.marginBottom);
                        break;

                    case "RelativeLayout":
                        data.params = new RelativeLayout.LayoutParams(data.width, data.height);
                        if(data.setMargin) ((ViewGroup.MarginLayoutParams) data.params).setMargins(data.marginLeft, data.marginTop, data.marginRight, data.marginBottom);
                        break;

                    case "LinearLayout":
                        data.params = new LinearLayout.LayoutParams(data.width, data.height);
                        if(data.setMargin) ((ViewGroup.MarginLayoutParams) data.params).setMargins(data.marginLeft, data.marginTop, data.marginRight, data.marginBottom);
                        break;

                    case "FrameLayout":
                        data.params = new FrameLayout.LayoutParams(data.width, data.height );
                        if(data.setMargin) ((ViewGroup.MarginLayoutParams) data.params).setMargins(data.marginLeft, data.marginTop, data.marginRight, data.marginBottom);
                        break;

                    default:
                        break;
                }
            }else{
                {
                    if(data.showLog) Log.d("DevParamParser",data.name+" has ParentLayout");
                    // Existing params keep their own width or height unless the tag set a positive
                    // value, and margins are applied only when the params support them.
                    if (data.width > 0)
                        data.params.width = data.width;
                    if (data.height > 0)
                        data.params.height = data.height;
                    if (data.setMargin && data.params instanceof ViewGroup.MarginLayoutParams)
                        ((ViewGroup.MarginLayoutParams) data.params).setMargins(data.marginLeft, data.marginTop, data.marginRight, data.marginBottom);
                }
            }

            ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // View changes must run on the UI thread, so the update is posted there from
                    // the background task.
                    view.setLayoutParams(data.params);
                }
            });
        }
    }
}
