// Stand-in for SwipeButton (the library is not served to this build). The app only declares a field
// of this type, so a plain view is enough.
package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SwipeButton extends View {
    public SwipeButton(Context context) {
        super(context);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
