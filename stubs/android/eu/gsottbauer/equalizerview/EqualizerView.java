/*
 * Stand-in for EqualizerView (eu.gsottbauer.equalizerview), because that library is not served by
 * any registry this build can use. A plain placeholder: it draws a few bars; animateBars() makes
 * their heights change every 150 ms (redrawn with postInvalidateDelayed) until stopBars() brings
 * them back to rest. Layout attributes are ignored.
 */
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {

    private static final int BAR_COUNT = 3;
    private static final long FRAME_MILLIS = 150;
    private static final float REST_HEIGHT = 0.2f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    // Height of each bar, as a part of the view's height.
    private final float[] barHeights = new float[BAR_COUNT];
    private boolean animating = false;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        setBarsAtRest();
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            invalidate();
        }
    }

    public void stopBars() {
        animating = false;
        setBarsAtRest();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            for (int i = 0; i < BAR_COUNT; i++) {
                barHeights[i] = 0.1f + 0.9f * random.nextFloat();
            }
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float slot = width / (2 * BAR_COUNT - 1);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            float left = getPaddingLeft() + 2 * i * slot;
            canvas.drawRect(left, bottom - barHeights[i] * height, left + slot, bottom, paint);
        }
        if (animating) {
            postInvalidateDelayed(FRAME_MILLIS);
        }
    }

    private void setBarsAtRest() {
        for (int i = 0; i < BAR_COUNT; i++) {
            barHeights[i] = REST_HEIGHT;
        }
    }
}
