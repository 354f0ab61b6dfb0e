/*
 * Draws an unlock pad and turns a drag of its centre handle into listener events. Positions come
 * from the view size: the ring radius is three quarters of half the smaller side, and the targets
 * are evenly spaced on it. A touch-down near the centre grabs the handle and moves drag it.
 * Lifting off over a target triggers that target's index, and then the handle returns to the
 * centre.
 */
package sdk.adenda.glowpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import sdk.adenda.lockscreen.R;

/**
 * An unlock pad: a handle in the centre and targets on a ring around it. Dragging the handle onto
 * a target and letting go triggers that target; letting go elsewhere springs the handle back.
 * Targets are placed counter-clockwise from the right (0 right, then up, left, down for four).
 */
public class GlowPadView extends View {

    /**
     * The handle argument is sent as 1 when grabbed and 0 when let go. On release the calls come
     * in this order: onReleased, then onTargetGrabbed and onTrigger if a target was hit, then
     * onGrabbedStateChange and onFinishFinalAnimation.
     */
    public interface OnTriggerListener {
        void onGrabbedStateChange(View v, int handle);

        void onTargetGrabbed(View target, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onFinishFinalAnimation();
    }

    /**
     * Paired by index with DEFAULT_DESCRIPTIONS; the constructor loads both, giving four targets
     * until a setter replaces them.
     */
    private static final int[] DEFAULT_TARGETS = {R.drawable.ic_item_unlock, R.drawable.ic_item_google,
            R.drawable.ic_item_camera, R.drawable.ic_item_navigate};
    private static final String[] DEFAULT_DESCRIPTIONS = {"unlock", "google", "camera", "navigate"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Drawable> targets = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();
    private Drawable handle;
    private OnTriggerListener listener;
    private boolean grabbed;
    private float handleX;
    private float handleY;

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < DEFAULT_TARGETS.length; i++) {
            targets.add(context.getResources().getDrawable(DEFAULT_TARGETS[i]));
            descriptions.add(DEFAULT_DESCRIPTIONS[i]);
        }
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.listener = listener;
    }

    /**
     * The handle's drawable.
     */
    public void loadResources(Context context, int handleResId) {
        handle = context.getResources().getDrawable(handleResId);
        invalidate();
    }

    /**
     * The targets' drawables, from an array resource.
     */
    public void setTargetResources(int arrayResId) {
        TypedArray array = getResources().obtainTypedArray(arrayResId);
        // Only the drawables are replaced; descriptions keep their own count, which
        // getTargetDescription bounds-checks.
        targets.clear();
        for (int i = 0; i < array.length(); i++) {
            targets.add(array.getDrawable(i));
        }
        array.recycle();
        invalidate();
    }

    /**
     * The targets' descriptions ("camera", "google", "unlock", "navigate"), from a string array.
     */
    public void setTargetDescriptionsResourceId(int arrayResId) {
        descriptions.clear();
        for (String description : getResources().getStringArray(arrayResId)) {
            descriptions.add(description);
        }
    }

    public String getTargetDescription(int index) {
        // An index without a description gives an empty string.
        return index >= 0 && index < descriptions.size() ? descriptions.get(index) : "";
    }

    /**
     * Springs the handle back to the centre.
     */
    public void onHandleReleased() {
        grabbed = false;
        handleX = getWidth() / 2f;
        handleY = getHeight() / 2f;
        invalidate();
    }

    private float ringRadius() {
        // A 400x600 view gives a radius of 150. Hit areas are a third of it (50), and icons use a
        // quarter of it (37) as their half-size.
        return Math.min(getWidth(), getHeight()) / 2f * 0.75f;
    }

    private float targetX(int i) {
        return getWidth() / 2f + ringRadius() * (float) Math.cos(2 * Math.PI * i / targets.size());
    }

    private float targetY(int i) {
        // The sine is subtracted because screen y grows downward. With four targets in a 400x600
        // view, index 1 at 90 degrees lands 150 above the centre, at y 150.
        return getHeight() / 2f - ringRadius() * (float) Math.sin(2 * Math.PI * i / targets.size());
    }

    /**
     * The target under a point, or -1.
     */
    private int targetAt(float x, float y) {
        // The first target within a third of the ring radius of the point wins.
        float hit = ringRadius() / 3f;
        for (int i = 0; i < targets.size(); i++) {
            if (Math.hypot(x - targetX(i), y - targetY(i)) < hit) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-centres the handle whenever the view is resized.
        handleX = w / 2f;
        handleY = h / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch-down within the hit radius of the centre grabs the handle.
                // Otherwise false is returned, and the rest of the gesture goes elsewhere.
                if (Math.hypot(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f) < ringRadius() / 3f) {
                    grabbed = true;
                    if (listener != null) {
                        listener.onGrabbedStateChange(this, 1);
                    }
                }
                return grabbed;
            case MotionEvent.ACTION_MOVE:
                if (grabbed) {
                    handleX = event.getX();
                    handleY = event.getY();
                    invalidate();
                }
                return grabbed;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!grabbed) {
                    return false;
                }
                // A cancelled gesture never triggers, even over a target.
                int target = event.getActionMasked() == MotionEvent.ACTION_UP ? targetAt(event.getX(), event.getY()) : -1;
                if (listener != null) {
                    listener.onReleased(this, 1);
                    if (target >= 0) {
                        listener.onTargetGrabbed(this, target);
                        listener.onTrigger(this, target);
                    }
                    listener.onGrabbedStateChange(this, 0);
                    listener.onFinishFinalAnimation();
                }
                // The handle springs back after the listener calls, whether or not a target fired.
                onHandleReleased();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Targets are drawn first, so the handle is painted over them. Without a handle drawable a
        // circle is drawn instead, light grey while grabbed.
        int size = (int) (ringRadius() / 4f);
        for (int i = 0; i < targets.size(); i++) {
            drawAt(canvas, targets.get(i), targetX(i), targetY(i), size);
        }
        if (handle != null) {
            drawAt(canvas, handle, handleX, handleY, size);
        } else {
            paint.setColor(grabbed ? Color.LTGRAY : Color.WHITE);
            canvas.drawCircle(handleX, handleY, size, paint);
        }
    }

    private static void drawAt(Canvas canvas, Drawable drawable, float x, float y, int half) {
        // Bounds are a square of side 2 * half centred on the point, with coordinates truncated to
        // int.
        drawable.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
        drawable.draw(canvas);
    }
}
