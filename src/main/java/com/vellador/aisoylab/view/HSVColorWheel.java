package com.vellador.aisoylab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue and saturation wheel at full value: the angle gives the hue (0 to the right, counter
 * clockwise) and the distance from the centre the saturation. A touch reports the colour under
 * the finger while it moves, and asks for the belly colour to be set when it lifts; a disabled
 * wheel ignores touches.
 */
public class HSVColorWheel extends View {

    public interface OnColorWheelChangeColorListener {
        void colorSelected(int color);
        void setBellyColor();
    }

    private OnColorWheelChangeColorListener listener;
    private Bitmap wheel;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};

    public HSVColorWheel(Context context) {
        super(context);
    }

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnColorWheelChangeColorListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /**
     * The colour at a point of the view; points beyond the rim take the rim's saturation.
     */
    private int colorAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = getHeight() / 2f - y;
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        return Color.HSVToColor(new float[]{hue, saturation, 1f});
    }

    /**
     * Square, the side being the smaller of the sizes offered, so that a layout can place views
     * below the wheel.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);
        if (size <= 0) return;
        int[] pixels = new int[size * size];
        float r = size / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = x - r, dy = r - y;
                if (dx * dx + dy * dy <= r * r) {
                    float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                    pixels[y * size + x] = Color.HSVToColor(new float[]{hue, (float) Math.hypot(dx, dy) / r, 1f});
                }
            }
        }
        wheel = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheel == null) return;
        float left = (getWidth() - wheel.getWidth()) / 2f, top = (getHeight() - wheel.getHeight()) / 2f;
        canvas.drawBitmap(wheel, left, top, null);
        // Marks the current colour on the wheel.
        double angle = Math.toRadians(hsv[0]);
        float distance = hsv[1] * radius();
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
        markerPaint.setColor(Color.BLACK);
        canvas.drawCircle(getWidth() / 2f + (float) Math.cos(angle) * distance,
                getHeight() / 2f - (float) Math.sin(angle) * distance, 10f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int color = colorAt(event.getX(), event.getY());
            setColor(color);
            if (listener != null) {
                listener.colorSelected(color);
                if (action == MotionEvent.ACTION_UP) {
                    listener.setBellyColor();
                }
            }
        }
        return true;
    }
}
