// Stand-in for ua.polohalo.zoomabletextureview.ZoomableTextureView (the pinch-zoom
// TextureView of the ZoomableTextureView library, in the app's modified copy that
// also passes touches to an outside listener); not served by Maven Central. Not the
// library itself: no zooming, only the touch forwarding that VideoFragmentSimple sets up. Robolectric
// draws no hardware layers, so no TextureView ever gets its SurfaceTexture there: this one hands its
// listener one once it is attached, as a drawn TextureView would.
package ua.polohalo.zoomabletextureview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

public class ZoomableTextureView extends TextureView {

    private View.OnTouchListener outsideTouchListener;

    public ZoomableTextureView(Context context) {
        super(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutsideTouchListener(View.OnTouchListener listener) {
        outsideTouchListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (isAttachedToWindow() && getSurfaceTextureListener() != null)
                    getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), getWidth(), getHeight());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (outsideTouchListener != null) {
            outsideTouchListener.onTouch(this, event);
        }
        return true;
    }
}
