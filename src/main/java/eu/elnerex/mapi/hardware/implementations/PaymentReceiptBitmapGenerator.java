/*
 * Renders a receipt's formatted text lines into a white RGB_565 bitmap printerWidth pixels wide.
 * generateReceiptBitmap prepares resources and two paints, then configureTicket lays out the lines
 * twice. The first pass draws on a bare canvas only to advance yCoordinate and learn the total
 * height; the second draws onto a bitmap of that height. Lines whose height is DOUBLE use the bold
 * 40-size paint, and all others use the 25-size paint. Each line is split at line breaks and
 * wrapped to the width. All layout state is static and shared, so generation calls must not
 * overlap.
 */
package eu.elnerex.mapi.hardware.implementations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.payment.TextlineFormatting;

import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Stream;

public class PaymentReceiptBitmapGenerator {

    /**
     * Serves both as the bitmap width and as the wrap limit in splitIntoLine.
     */
    protected static int printerWidth = 480; //pixels

    static float StandardTextScale = 1.0f;
    static float StandardTextSize = 25.0f;
    static float TitleTextSize = 40.0f;

    /**
     * Baseline of the first drawn line, so the first row of text sits below the top edge.
     */
    protected static float startYCoordinate = 50.0f;

    //canvas parameters
    protected Context context;
    protected static Canvas canvas;
    protected static Paint pLeft;
    protected static Paint pLeftTitle;

    //canvas state
    protected static float yCoordinate = 0.0f;
    protected static int startX = 0;
    protected static Resources resources;

    protected static Bitmap ticketBitmap;

    private static void setPaints(Context context) {
        pLeft = getStandardPaint(Paint.Align.LEFT, context);
        pLeftTitle = getTitlePaint(Paint.Align.LEFT, context);
    }

    private static void setupForBitmapGeneration(Context context) {
        resources = context.getResources();

        canvas = new Canvas();

        resetYCoordinate();
        setPaints(context);
    }

    private static void resetYCoordinate() {
        yCoordinate = startYCoordinate;
    }


    private static void configureTicket(List<TextLine> textLines) {
        int totalLines = countTicketLines(textLines);
        createCanvas(totalLines);
        resetYCoordinate();
        generateTicketLines(textLines);
    }

    /**
     * Returns a pixel height, not a line count. For example, three standard lines give 50 + 3 ×
     * (25 + 10) = 155, so the bitmap is 155 pixels tall. Clearing the canvas afterwards makes the
     * next step build a fresh bitmap-backed one.
     */
    private static int countTicketLines(List<TextLine> textLines) {
        generateTicketLines(textLines);
        canvas = null;
        // Math.ceil rounds a fractional height up so the last line is not clipped.
        return Double.valueOf(Math.ceil(yCoordinate)).intValue();
    }

    private static void generateTicketLines(List<TextLine> textLines) {
        textLines.stream().forEach(line -> {
            addCanvasLine(line.text(), TextlineFormatting.DOUBLE.equals(line.height()) ? pLeftTitle : pLeft);
        });
    }

    public static void createCanvas(int nbLines) {
        int height = nbLines;
        Bitmap.Config conf = Bitmap.Config.RGB_565;

        // The width is fixed; the height comes from the counting pass. RGB_565 has no alpha, so
        // the bitmap is filled white explicitly before drawing.
        ticketBitmap = Bitmap.createBitmap(printerWidth, Math.round(height), conf);
        ticketBitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(ticketBitmap);
    }


    private static Paint getStandardPaint(Paint.Align align, Context context) {
        return new PaintBuilder(context)
                .setColor(Color.BLACK)
                .setIsBold(false)
                .setTextsize(StandardTextSize)
                .setTextScale(StandardTextScale)
                .setTextAlign(align)
                .build();
    }

    private static Paint getTitlePaint(Paint.Align align, Context context) {
        return new PaintBuilder(context)
                .setColor(Color.BLACK)
                .setIsBold(true)
                .setTextsize(TitleTextSize)
                .setTextScale(StandardTextScale)
                .setTextAlign(align)
                .build();
    }

    /**
     * Null text draws a single space at startX. Otherwise x follows the paint's alignment: LEFT at
     * startX (0), CENTER at 240, RIGHT at 480 − startX. Both paints used here are LEFT-aligned.
     */
    private static void addCanvas(String text, Paint p) {
        if (text == null) {
            text = " ";
            canvas.drawText(text, startX, yCoordinate, p);
            return;
        }

        switch (p.getTextAlign()) {
            case LEFT:
                canvas.drawText(text, startX, yCoordinate, p);
                break;

            case CENTER:
                canvas.drawText(text, printerWidth / 2, yCoordinate, p);
                break;

            case RIGHT:
                canvas.drawText(text, printerWidth - startX, yCoordinate, p);
                break;

            default:
                break;
        }
    }

    /**
     * A null line draws nothing and does not advance yCoordinate. Otherwise the text is split on
     * CRLF, LF or CR, and each piece is wrapped and drawn as its own row.
     */
    private static void addCanvasLine(String str, Paint p) {
        if (str == null) {
            return;
        }

        Stream.of(str.split("\\r?\\n|\\r"))
                .flatMap(text -> Stream.of(splitIntoLine(text, p)))
                .forEach(string -> createLine(string, p));
    }

    private static void createLine(String line, Paint p) {
        addCanvas(line, p);
        saveCanvas(p);
    }

    private static void saveCanvas(Paint p) {
        canvas.save();
        // Each row advances the baseline by text size × horizontal scale + 10. That is 35 pixels
        // for standard text and 50 for titles, and the counting pass relies on the same step.
        yCoordinate = yCoordinate + (p.getTextSize() * p.getTextScaleX()) + 10.0f;
    }

    /**
     * Text narrower than printerWidth comes back as one line. Otherwise a character budget is
     * estimated from the width ratio, and words are wrapped greedily by character count. For
     * example, 100 characters measuring 600 pixels give a ratio of 0.8 and 80 characters per line.
     */
    private static String[] splitIntoLine(String line, Paint p) {
        int lineWidth = textWidth(line, p);
        int desiredWidth = printerWidth;
        if (lineWidth < desiredWidth) {
            return new String[]{line};
        }

        double ratio = (double) desiredWidth / textWidth(line, p);
        int desiredLength = (int) Math.floor(line.length() * ratio);

        StringTokenizer tokenizer = new StringTokenizer(line, " ");

        StringBuilder lineBuilder = new StringBuilder(line.length());
        int lineLength = 0;

        for (boolean endOfLine = true; tokenizer.hasMoreTokens(); ) {
            String word = tokenizer.nextToken();

            // Once the running length reaches the budget, a break is inserted, and the inner loop
            // then resets lineLength to zero.
            if (lineLength >= desiredLength) {
                lineBuilder.append("\n");
                endOfLine = false;
            }

            while (true) {
                if (!endOfLine) {
                    lineLength = 0;

                    endOfLine = true;
                    continue;
                }

                // A word longer than the remaining room is cut at the boundary. For example, with
                // a budget of 80 and lineLength 75, a 12-character word puts 5 characters on this
                // line and carries 7 to the next.
                if (word.length() + lineLength > desiredLength) {
                    int split = desiredLength - lineLength;
                    lineBuilder.append(word.substring(0, split)).append("\n");

                    word = word.substring(split);
                    endOfLine = false;
                    continue;
                }

                // Each word keeps a trailing space, and that space counts toward the line length.
                lineBuilder.append(word).append(" ");

                lineLength += word.length() + 1;
                break;
            }
        }

        return lineBuilder.toString().split("\n");
    }

    /**
     * Width is measured from the text's bounding rectangle via getTextBounds; null text measures
     * 0.
     */
    private static int textWidth(String str, Paint p) {
        if (str == null) {
            return 0;
        }

        Rect rect = new Rect();
        p.getTextBounds(str, 0, str.length(), rect);

        return rect.width();
    }

     /**
      * receipt.formattedTextLines() must be non-null. The returned bitmap is the shared static
      * field, which the next call replaces.
      */
     public static Bitmap generateReceiptBitmap(PaymentReceipt receipt, Context context) {
        setupForBitmapGeneration(context);
        configureTicket(receipt.formattedTextLines());
        return ticketBitmap;
    }
}
