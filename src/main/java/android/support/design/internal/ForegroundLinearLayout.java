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

    private Drawable foreground;
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = 119;
    protected boolean foregroundInsidePadding = true;
    boolean boundsChanged = false;

    public ForegroundLinearLayout(Context context)
    {
        super(context);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        TypedArray array = context.obtainStyledAttributes(attributeset, R.styleable.ForegroundLinearLayout, i, 0);
        foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null)
        {
            setForeground(drawable);
        }
        foregroundInsidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        array.recycle();
    }

    public int getForegroundGravity()
    {
        return foregroundGravity;
    }

    public void setForegroundGravity(int i)
    {
        if (foregroundGravity != i)
        {
            // Fall back to start / top when no horizontal / vertical gravity is given
            int j = i;
            if ((0x800007 & i) == 0)
            {
                j = i | 0x800003;
            }
            i = j;
            if ((j & 0x70) == 0)
            {
                i = j | 0x30;
            }
            foregroundGravity = i;
            if (foregroundGravity == 119 && foreground != null)
            {
                Rect rect = new Rect();
                foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    protected boolean verifyDrawable(Drawable drawable)
    {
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
            foreground.setState(getDrawableState());
        }
    }

    public void setForeground(Drawable drawable)
    {
        if (foreground != drawable)
        {
            if (foreground != null)
            {
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }
            foreground = drawable;
            if (drawable != null)
            {
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == 119)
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

    protected void onLayout(boolean flag, int i, int j, int k, int l)
    {
        super.onLayout(flag, i, j, k, l);
        boundsChanged |= flag;
    }

    protected void onSizeChanged(int i, int j, int k, int l)
    {
        super.onSizeChanged(i, j, k, l);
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
                int i = getRight() - getLeft();
                int j = getBottom() - getTop();
                if (foregroundInsidePadding)
                {
                    rect.set(0, 0, i, j);
                } else
                {
                    rect.set(getPaddingLeft(), getPaddingTop(), i - getPaddingRight(), j - getPaddingBottom());
                }
                Gravity.apply(foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect1);
                drawable.setBounds(rect1);
            }
            drawable.draw(canvas);
        }
    }

    public void drawableHotspotChanged(float f, float f1)
    {
        super.drawableHotspotChanged(f, f1);
        if (foreground != null)
        {
            foreground.setHotspot(f, f1);
        }
    }
}
