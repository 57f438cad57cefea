// Stand-in for circleprogress's DonutProgress (the library is not served to this build). A ring
// filled clockwise from the top by progress out of 100, with the percentage in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private static final int MAX = 100;
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    /**
     * The library's donut XML attributes are not read here: stroke, text size and colors are
     * fixed, and the maximum stays 100 with no setter.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRing.setStyle(Paint.Style.STROKE);
        mRing.setStrokeWidth(4 * density);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTextSize(12 * density);
        mText.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mRing.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        mRing.setColor(Color.LTGRAY);
        canvas.drawOval(mBounds, mRing);
        mRing.setColor(Color.rgb(0x42, 0x85, 0xF4));
        canvas.drawArc(mBounds, -90, 360f * mProgress / MAX, false, mRing);
        canvas.drawText(mProgress + "%", mBounds.centerX(),
                mBounds.centerY() - (mText.ascent() + mText.descent()) / 2, mText);
    }
}
