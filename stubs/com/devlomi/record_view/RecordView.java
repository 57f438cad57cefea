// Stand-in for record-view's RecordView (the record-view library is not served to this build).
// While a recording runs it shows the elapsed time and a slide-to-cancel hint; it measures the
// recording from press to release and reports it to the OnRecordListener.
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {
    private final Chronometer mTimer;
    private final TextView mHint;
    private OnRecordListener mListener;
    private boolean mSoundEnabled = true;
    private boolean mRecording;
    private long mStartTime;

    /**
     * Attributes in attrs reach only LinearLayout, so the library's XML options have no effect
     * here; the hint text is fixed.
     */
    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTimer = new Chronometer(context);
        mHint = new TextView(context);
        mHint.setText("< Slide to cancel");
        mHint.setPadding(24, 0, 0, 0);
        addView(mTimer);
        addView(mHint);
        showRecording(false);
    }

    public void setSoundEnabled(boolean enabled) {
        mSoundEnabled = enabled;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    void start() {
        if (mRecording) {
            return;
        }
        mRecording = true;
        mStartTime = SystemClock.uptimeMillis();
        mTimer.setBase(SystemClock.elapsedRealtime());
        showRecording(true);
        beep();
        if (mListener != null) {
            mListener.onStart();
        }
    }

    void finish() {
        if (!stop()) {
            return;
        }
        long time = SystemClock.uptimeMillis() - mStartTime;
        beep();
        if (mListener != null) {
            if (time < 1000) {
                mListener.onLessThanSecond();
            } else {
                mListener.onFinish(time);
            }
        }
    }

    void cancel() {
        if (stop() && mListener != null) {
            mListener.onCancel();
        }
    }

    private boolean stop() {
        if (!mRecording) {
            return false;
        }
        mRecording = false;
        showRecording(false);
        return true;
    }

    private void showRecording(boolean recording) {
        if (recording) {
            mTimer.start();
        } else {
            mTimer.stop();
        }
        mTimer.setVisibility(recording ? VISIBLE : INVISIBLE);
        mHint.setVisibility(recording ? VISIBLE : INVISIBLE);
    }

    private void beep() {
        if (mSoundEnabled) {
            // The system click sounds at start and finish, unlike the library, which plays its own
            // recording sounds.
            playSoundEffect(SoundEffectConstants.CLICK);
        }
    }
}
