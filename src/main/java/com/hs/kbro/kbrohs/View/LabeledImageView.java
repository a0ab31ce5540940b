package com.hs.kbro.kbrohs.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 只靠圖片表示的按鈕: 圖片是單色的替代圖形, 所以在圖片下方寫出它的字 (strings.xml 的 label_圖片名稱)
 * An image button that shows by its picture alone: it writes the word for that picture (the string
 * label_<drawable name>) under it.
 */
public class LabeledImageView extends AppCompatImageView {
    /**
     * The label is drawn with this paint, so its size and colour are fixed here.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetricsInt line;
    private String word = "";

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12sp is converted with the display metrics, so the label follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        // Metrics are read once, after the size is set. They would be stale if the text size
        // changed later.
        line = paint.getFontMetricsInt();
        // android:src is read here so an image set in XML also goes through setImageResource below
        // and gets its label. With no attrs or no src, nothing is set.
        int src = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (src != 0) setImageResource(src);
    }

    @Override
    public void setImageResource(int resId) {
        // A drawable entry named "ic_play" looks up the string "label_ic_play". An id of 0 means
        // there is no such string, and the label is empty.
        int id = getResources().getIdentifier("label_" + getResources().getResourceEntryName(resId), "string", getContext().getPackageName());
        String next = id == 0 ? "" : getResources().getString(id);
        // 字不變就不重新排版: 播放器換段時在背景執行緒換回同一張圖 (the player resets its pictures off the UI thread)
        if (!next.equals(word)) {
            word = next;
            setContentDescription(word);
            setMinimumWidth((int) Math.ceil(paint.measureText(word)));
            // The bottom padding is one text line high, which keeps the image clear of the label.
            // It drops to 0 when there is no label.
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), word.isEmpty() ? 0 : line.descent - line.ascent);
        }
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline sits one descent above the bottom edge, so descenders stay inside the view.
        canvas.drawText(word, getWidth() / 2f, getHeight() - line.descent, paint);
    }
}
