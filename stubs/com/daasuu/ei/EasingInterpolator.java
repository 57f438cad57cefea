// Stand-in for EasingInterpolator (the library is not served to this build; the served shinebutton
// 1.0.0 builds one from an Ease and sets it on its animators).
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    /** Ease names one curve, QUART_OUT. */
    public EasingInterpolator(Ease ease) {
    }

    @Override
    public float getInterpolation(float t) {
        // Quartic ease-out: fast at first, slowing to a stop at 1.
        float u = t - 1f;
        return 1f - u * u * u * u;
    }
}
