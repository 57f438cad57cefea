/*
 * Keeps one image matrix that decides how the picture is drawn. fitImage resets the matrix to a
 * centred fit at zoom 1 whenever the drawable or the view size changes. Pinch gestures scale it
 * around the fingers, and one-finger drags move it while zoomed. The scale listener, fitImage and
 * onTouchEvent all share the matrix and the zoom field, where zoom is the user's multiplier on top
 * of the fit scale. Each change is pushed with setImageMatrix, which takes effect because the
 * scale type is MATRIX.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and lets the user zoom it with a pinch (1x to
 * 4x around the fingers) and move the zoomed image with one finger.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound for zoom, the multiplier over the fit scale; the lower bound of 1 is written
     * inline in onScale.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * Changed in place and re-applied after each gesture step; fitImage overwrites it with
     * setScale, which drops all earlier pans and zooms.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    /**
     * Previous position of the followed finger, so each ACTION_MOVE pans by the distance moved
     * since the last event.
     */
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running zoom, e.g. at zoom 3.5 with a scale factor of 1.5 the product
                // 5.25 is cut to 4, and shrinking stops at 1.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // The factor actually applied this step, relative to the old zoom; in that example
                // it is 4 / 3.5 ≈ 1.143, so the image grows only up to the cap.
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Back at 1 the image is refitted rather than scaled, so offsets left over from
                // panning while zoomed are dropped and the image is centred again.
                if (zoom == 1f) {
                    fitImage();
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
        // At this point the view usually has no size yet and fitImage returns early; onSizeChanged
        // repeats the fit once the size is known.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size needs a new fit scale and new centring offsets.
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, at zoom 1. The super constructor may call
     * setImageDrawable before the fields exist, hence the null check.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Returns early when there is nothing to measure against: no drawable, a view not laid out
        // yet, or a drawable without a positive intrinsic size, which would break the ratios
        // below.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // The smaller ratio makes the whole image fit, e.g. a 2000x1000 image in a 1000x1000 view
        // gives min(0.5, 1) = 0.5 and is drawn at 1000x500.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(scale, scale);
        // Centres the scaled image; in that example the horizontal offset is 0 and the vertical
        // offset is (1000 - 500) / 2 = 250.
        matrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event reaches the scale detector first so it can track pinches; the pan logic below
        // then runs on the same event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger, outside a pinch, and while zoomed, so the fitted
                // image cannot be dragged at zoom 1.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The position is updated even when no pan happens, so a drag that follows a pinch
                // does not jump by the distance moved during the pinch.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Follow the finger that stays down so the image does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                performClick();
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so the later MOVE and UP events keep arriving
        // here.
        return true;
    }
}
