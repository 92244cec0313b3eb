/*
 * Draws a horizontal bar whose filled width follows a 0–100 percentage and redraws on each
 * setProgress.
 */
package co.ralravio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.ralravio.R;

/**
 * A thin bar filled from the left to the given percentage.
 */
public class ProgressView extends View {
    private final Paint paint = new Paint();
    private int progress;

    /**
     * Only the two-argument constructor that layout inflation calls is provided.
     */
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.primary));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width times progress over 100 in floats: 50 on a 300 px view fills 150 px; the value is
        // not clamped.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
