/*
 * LinearLayout that hands itself to ParamParser when inflated, so its tag can size it.
 */
package tw.velvaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SizedLinearLayout extends LinearLayout {
    public SizedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ParamParser.Get(this);
    }
}
