// Stand-in for record-view's OnRecordListener (the record-view library is not served to this build).
package com.devlomi.record_view;

public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
