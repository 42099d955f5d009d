/*
 * Turns flings on the preview pager into closing its PreviewActivity. The activity feeds pager
 * touches to a GestureDetector built with this listener.
 */
package mobile9.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PreviewActivity$GestureListener extends GestureDetector.SimpleOnGestureListener
{
    final PreviewActivity activity;
    
    PreviewActivity$GestureListener(final PreviewActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onDown(final MotionEvent motionEvent) {
        // GestureDetector reports a later fling only if onDown claims the gesture by returning
        // true.
        return true;
    }
    
    // Horizontal flings are left to the pager; vertical flings close the preview.
    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
        // A fling counts along an axis when it moves more than 120 px and its speed exceeds 200
        // px/s. For example, a 150 px leftward move at velocityX 500 is treated as horizontal,
        // returns false and leaves paging to the pager, even if the vertical test would also pass.
        if ((motionEvent.getX() - motionEvent2.getX() > 120.0f && Math.abs(velocityX) > 200.0f) || (motionEvent2.getX() - motionEvent.getX() > 120.0f && Math.abs(velocityX) > 200.0f)) {
            return false;
        }
        if (motionEvent.getY() - motionEvent2.getY() > 120.0f && Math.abs(velocityY) > 200.0f) {
            this.activity.finish();
        }
        else if (motionEvent2.getY() - motionEvent.getY() > 120.0f && Math.abs(velocityY) > 200.0f) {
            this.activity.finish();
        }
        // Returning false in every case means the fling is never reported as consumed.
        return false;
    }
}
