// Stand-in for SmileRating (the library is not served to this build). A row of five faces from
// worst to best; a tap or setSelectedSmile(0..4) chooses one, and getRating() gives 1..5 (0 while
// none is chosen).
package com.hsalf.smilerating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmileRating extends LinearLayout {
    private static final String[] FACES = {"\uD83D\uDE16", "\uD83D\uDE1E", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE04"};
    private int mSelected = -1;

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < FACES.length; i++) {
            final int smile = i;
            TextView face = new TextView(context);
            face.setText(FACES[i]);
            face.setTextSize(32);
            face.setGravity(Gravity.CENTER);
            face.setOnClickListener(v -> setSelectedSmile(smile));
            addView(face, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setSelectedSmile(-1);
    }

    /** Chooses the face at index 0 (worst) to 4 (best); any other value clears the choice. */
    public void setSelectedSmile(int smile) {
        mSelected = smile >= 0 && smile < FACES.length ? smile : -1;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(mSelected == -1 || i == mSelected ? 1f : 0.35f);
            getChildAt(i).setSelected(i == mSelected);
        }
    }

    public int getRating() {
        return mSelected + 1;
    }
}
