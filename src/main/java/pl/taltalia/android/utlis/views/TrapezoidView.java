/*
 * Draws one filled shape over the whole view, leaving out a triangle at the top-left. The colour
 * is chosen once, in init at construction. If the background is a plain ColorDrawable, its colour
 * becomes the paint and the background is removed. onDraw rebuilds the one reused path from the
 * view's current size on every draw.
 */
package pl.taltalia.android.utlis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills a trapezoid: the bottom edge runs the full width, the top edge slopes down from the
 * top right corner to a quarter of the height at the left. The fill is the colour that the layout
 * gives as background, or a dark translucent grey.
 */
public class TrapezoidView extends View {

    /**
     * An alpha of 204 out of 255 makes the fill 80% opaque.
     */
    private static final int DEFAULT_FILL = Color.argb(204, 33, 33, 33);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TrapezoidView(Context context) {
        super(context);
        init();
    }

    public TrapezoidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrapezoidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        // Read at construction, so this sees the background that the super constructor applied
        // from the layout attributes.
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            paint.setColor(((ColorDrawable) background).getColor());
            // The colour is drawn as the trapezoid, not as a rectangle behind it.
            setBackground(null);
        } else {
            paint.setColor(DEFAULT_FILL);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The path is kept between draws, so without the reset every frame would add another
        // outline to it.
        path.reset();
        // For a 200 by 80 view the left edge starts at y 20 and the top edge rises to (200, 0).
        path.moveTo(0, height / 4f);
        path.lineTo(width, 0);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
