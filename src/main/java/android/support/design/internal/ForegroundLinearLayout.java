/*
 * A LinearLayoutCompat that paints one optional drawable over its children after the normal draw
 * pass. The drawable and its gravity come from XML attributes or from setters. setForeground hooks
 * the drawable into this view's callback and drawable state, so animation frames, pressed states
 * and touch hotspots reach it. onLayout and onSizeChanged only raise a dirty flag. draw recomputes
 * the drawable's bounds from view size, padding and gravity only while that flag is set, then
 * paints it.
 */
package android.support.design.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

public class ForegroundLinearLayout extends LinearLayoutCompat
{

    /**
     * Drawable painted on top of the children; while null nothing extra is drawn and the view is
     * marked willNotDraw.
     */
    private Drawable foreground;
    /**
     * Scratch rectangles reused on each bounds recomputation in draw: selfBounds is the container
     * area and overlayBounds receives the result of Gravity.apply.
     */
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;
    /**
     * When true the container is the whole view (0,0,width,height) and padding is ignored; when
     * false it is inset by the padding.
     */
    protected boolean foregroundInsidePadding = true;
    /**
     * Set by layout or size changes and cleared in draw once the drawable bounds have been
     * recomputed.
     */
    boolean boundsChanged = false;

    public ForegroundLinearLayout(Context context)
    {
        super(context);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Assigned directly, so the start/top defaults that setForegroundGravity adds are not
        // applied to the XML value.
        foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null)
        {
            // Going through the setter clears willNotDraw, registers the callback and copies the
            // current drawable state.
            setForeground(drawable);
        }
        foregroundInsidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        array.recycle();
    }

    public int getForegroundGravity()
    {
        return foregroundGravity;
    }

    public void setForegroundGravity(int gravity)
    {
        // Example: CENTER_HORIZONTAL has horizontal bits but no vertical ones, so TOP is OR'd in
        // and the drawable sits top-centred.
        if (foregroundGravity != gravity)
        {
            // Fall back to start / top when no horizontal / vertical gravity is given
            int j = gravity;
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0)
            {
                j = gravity | Gravity.START;
            }
            gravity = j;
            if ((j & Gravity.VERTICAL_GRAVITY_MASK) == 0)
            {
                gravity = j | Gravity.TOP;
            }
            foregroundGravity = gravity;
            if (foregroundGravity == Gravity.FILL && foreground != null)
            {
                Rect rect = new Rect();
                foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    protected boolean verifyDrawable(Drawable drawable)
    {
        // Claiming the foreground lets invalidations and scheduled frames from its callback be
        // accepted for this view.
        return super.verifyDrawable(drawable) || drawable == foreground;
    }

    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
        {
            foreground.jumpToCurrentState();
        }
    }

    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful())
        {
            // Copies pressed, focused and similar flags so selector-style drawables show the
            // matching image.
            foreground.setState(getDrawableState());
        }
    }

    public void setForeground(Drawable drawable)
    {
        if (foreground != drawable)
        {
            if (foreground != null)
            {
                // Detaches the old drawable so it no longer invalidates this view, and cancels its
                // pending animation frames.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }
            foreground = drawable;
            if (drawable != null)
            {
                // Without this a layout with no background would skip onDraw, and the overlay
                // would never be painted.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL)
                {
                    Rect rect = new Rect();
                    drawable.getPadding(rect);
                }
            } else
            {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    public Drawable getForeground()
    {
        return foreground;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ed in so that a true flag set by onSizeChanged survives a later layout pass whose
        // changed argument is false.
        boundsChanged |= changed;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsChanged = true;
    }

    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (foreground != null)
        {
            Drawable drawable = foreground;
            if (boundsChanged)
            {
                boundsChanged = false;
                Rect rect = selfBounds;
                Rect rect1 = overlayBounds;
                // Local coordinates, because the canvas handed to draw is already translated to
                // this view.
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (foregroundInsidePadding)
                {
                    rect.set(0, 0, width, height);
                } else
                {
                    rect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // Example: with CENTER gravity, a 48x48 drawable in a 200x100 container gets
                // bounds (76,26,124,74); with FILL it takes the whole container.
                Gravity.apply(foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect1);
                drawable.setBounds(rect1);
            }
            // Painted after super.draw, so it covers the background and every child.
            drawable.draw(canvas);
        }
    }

    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        if (foreground != null)
        {
            // Forwards the touch point so ripple-style drawables start from where the touch
            // happened.
            foreground.setHotspot(x, y);
        }
    }
}
