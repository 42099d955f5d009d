/*
 * Runs each touch through a GestureDetector before the WebView's own handling, so single taps
 * reach an optional listener without taking scrolling or zooming from the page.
 */
package mobile9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports single taps, found with a GestureDetector, while still handling every
 * touch as a WebView does (scrolling, zooming).
 */
public class MangaWebView extends WebView {

    private MangaWebView$OnTapListener tapListener;
    private GestureDetector gestureDetector;

    public MangaWebView(Context context) {
        super(context);
        init(context);
    }

    public MangaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MangaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // onSingleTapConfirmed fires only once the detector knows no double tap follows, so a
        // double-tap zoom does not also count as a tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
                return true;
            }
        });
    }

    public void setOnTapListener(MangaWebView$OnTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, and the event always goes on to the WebView,
        // which decides what is consumed.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
