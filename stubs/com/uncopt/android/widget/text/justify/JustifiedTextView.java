// Stand-in for JustifiedTextView (the library is not served to this build). A TextView whose
// paragraphs are justified by the framework's inter-word justification.
package com.uncopt.android.widget.text.justify;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifiedTextView extends TextView {
    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }
}
