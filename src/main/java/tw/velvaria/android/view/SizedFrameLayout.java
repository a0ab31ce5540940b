/*
 * FrameLayout that hands itself to ParamParser when inflated, so its tag can size it.
 */
package tw.velvaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizedFrameLayout extends FrameLayout {
    public SizedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ParamParser.Get(this);
    }
}
