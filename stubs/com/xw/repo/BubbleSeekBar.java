// Stand-in for BubbleSeekBar (the library is not served to this build). A SeekBar (android:min/max
// set its range), app:bsb_section_count sections labelled by the CustomSectionTextArray, and a bubble
// with the value while dragging. getProgressOnActionUp comes when the finger lifts,
// getProgressOnFinally once the value settles (after the lift, or after setProgress).
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SparseArray<String> mSectionTexts = new SparseArray<>();
    private OnProgressChangedListener mListener;
    private final float mTextSize;
    private final int mSectionCount;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Of the app attributes, only bsb_section_count is read here, whereas the library's widget
        // also reads others such as bsb_min, bsb_max and its colours.
        mSectionCount = attrs.getAttributeIntValue(APP_NS, "bsb_section_count", 1);
        mTextSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mBubblePaint.setColor(Color.GRAY);
        int space = Math.round(mTextSize * 2);
        setPadding(getPaddingLeft(), getPaddingTop() + space, getPaddingRight(), getPaddingBottom() + space);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    // progressFloat is the same whole-number progress in this stub, whereas the
                    // library's widget can report a fractional value when it is set to float mode.
                    mListener.onProgressChanged(BubbleSeekBar.this, progress, progress);
                }
                if (!fromUser && mListener != null) {
                    mListener.getProgressOnFinally(BubbleSeekBar.this, progress, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                invalidate();
                if (mListener != null) {
                    mListener.getProgressOnActionUp(BubbleSeekBar.this, getProgress(), getProgress());
                    mListener.getProgressOnFinally(BubbleSeekBar.this, getProgress(), getProgress());
                }
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    public void setCustomSectionTextArray(CustomSectionTextArray customizer) {
        mSectionTexts = customizer.onCustomize(mSectionCount, new SparseArray<>());
        invalidate();
    }

    public void setSecondTrackColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setThumbColor(int color) {
        setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setBubbleColor(int color) {
        mBubblePaint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float textY = getHeight() - getPaddingBottom() + mTextSize * 1.5f;
        for (int i = 0; i < mSectionTexts.size(); i++) {
            int section = mSectionTexts.keyAt(i);
            canvas.drawText(mSectionTexts.valueAt(i), left + width * section / mSectionCount, textY, mTextPaint);
        }
        if (isPressed() && getThumb() != null) {
            float x = left - getThumbOffset() + getThumb().getBounds().centerX();
            float y = getPaddingTop() - mTextSize;
            canvas.drawCircle(x, y, mTextSize, mBubblePaint);
            int textColor = mTextPaint.getColor();
            mTextPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(getProgress()), x, y + mTextSize / 3, mTextPaint);
            mTextPaint.setColor(textColor);
        }
    }
}
