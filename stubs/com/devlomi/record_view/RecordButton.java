// Stand-in for record-view's RecordButton (the record-view library is not served to this build).
// Press and hold to record; release to finish; a cancelled gesture or a slide left off the
// button cancels. The RecordView set on it keeps the time and tells the listener.
package com.devlomi.record_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RecordButton extends ImageView {
    private RecordView mRecordView;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_btn_speak_now);
        }
        setClickable(true);
    }

    public void setRecordView(RecordView recordView) {
        mRecordView = recordView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecordView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                mRecordView.start();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0) {
                    setPressed(false);
                    mRecordView.cancel();
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                mRecordView.finish();
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                mRecordView.cancel();
                break;
        }
        return true;
    }
}
