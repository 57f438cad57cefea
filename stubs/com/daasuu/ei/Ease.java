// Stand-in for EasingInterpolator's Ease (the library is not served to this build; the served
// shinebutton 1.0.0 uses Ease.QUART_OUT).
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
