/*
 * Collects text-style settings through chained setters and turns them into a new anti-aliased
 * Paint on each build(). The builder keeps its settings, so it can build again.
 */
package eu.elnerex.mapi.hardware.implementations;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Builds the Paint for receipt text; the text size is in dp of the given context.
 */
public class PaintBuilder {
    private final Context context;
    /**
     * Defaults to 0 unless set, which as an Android colour int is fully transparent.
     */
    private int color;
    private boolean bold;
    /**
     * Defaults to 0 unless setTextsize is called.
     */
    private float textSize;
    /**
     * A scale of 1 leaves glyph width unchanged.
     */
    private float textScale = 1f;
    private Paint.Align textAlign = Paint.Align.LEFT;

    public PaintBuilder(Context context) {
        this.context = context;
    }

    public PaintBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public PaintBuilder setIsBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public PaintBuilder setTextsize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public PaintBuilder setTextScale(float textScale) {
        this.textScale = textScale;
        return this;
    }

    public PaintBuilder setTextAlign(Paint.Align textAlign) {
        this.textAlign = textAlign;
        return this;
    }

    public Paint build() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Converts dp to pixels by the screen density. For example, 12 dp at density 2.0 gives a
        // 24 px text size.
        paint.setTextSize(textSize * context.getResources().getDisplayMetrics().density);
        paint.setTextScaleX(textScale);
        paint.setTextAlign(textAlign);
        return paint;
    }
}
