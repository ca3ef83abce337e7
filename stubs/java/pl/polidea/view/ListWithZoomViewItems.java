package pl.polidea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

/**
 * Stands in for the polidea ListWithZoomViewItems library (not served by any Maven repository):
 * a ListView whose items are zoomed with a two-finger pinch. Only the members the project calls.
 * The zoom runs from MIN_ZOOM to MAX_ZOOM and starts at 1; every change is reported to the
 * listener.
 */
public class ListWithZoomViewItems extends ListView {

    public static final float MIN_ZOOM = 0.6f;
    public static final float MAX_ZOOM = 2.0f;
    /** Part of the remaining distance a smooth zoom step covers. */
    private static final float SMOOTH_FACTOR = 0.3f;
    /** Below this distance a smooth step lands on the target. */
    private static final float SMOOTH_SNAP = 0.02f;

    public interface ZoomViewListener {
        void onZoomTo(float zoom, float zoomx, float zoomy);
    }

    private float mZoom = 1.0f;
    private ZoomViewListener mListener;
    private final ScaleGestureDetector mScaleDetector;

    public ListWithZoomViewItems(Context context) {
        this(context, null);
    }

    public ListWithZoomViewItems(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public float getZoom() {
        return mZoom;
    }

    public void setListner(ZoomViewListener listener) {
        mListener = listener;
    }

    /**
     * One frame of a smooth zoom from current toward target; repeated calls reach target exactly.
     */
    public static float getSmoothZoomStep(float current, float target) {
        float distance = target - current;
        if (Math.abs(distance) <= SMOOTH_SNAP) {
            return target;
        }
        return current + distance * SMOOTH_FACTOR;
    }

    private void zoomTo(float zoom, float x, float y) {
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (newZoom == mZoom) {
            return;
        }
        mZoom = newZoom;
        if (mListener != null) {
            mListener.onZoomTo(mZoom, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        if (mScaleDetector.isInProgress() || ev.getPointerCount() > 1) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
