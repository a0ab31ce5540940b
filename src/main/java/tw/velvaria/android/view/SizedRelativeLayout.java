/*
 * RelativeLayout that hands itself to ParamParser when inflated, so its tag can size it.
 */
package tw.velvaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SizedRelativeLayout extends RelativeLayout {
    public SizedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ParamParser.Get(this);
    }
}
