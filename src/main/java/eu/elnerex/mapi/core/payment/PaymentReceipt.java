package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A receipt from the terminal, as plain text lines and as lines with their print height; logo and
 * barcode come with some customer receipts.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class PaymentReceipt {

    private List<String> plainTextLines;
    private List<TextLine> formattedTextLines;
    private Logo logo;
    private Barcode barcode;

    public Logo getLogo() {
        return logo;
    }

    public Barcode getBarcode() {
        return barcode;
    }

    /** The receipt logo: its name and the bitmap as text. */
    @AllArgsConstructor
    @ToString
    public static class Logo {
        private final String name;
        private final String bitmap;

        public String getName() {
            return name;
        }

        public String getBitmap() {
            return bitmap;
        }
    }

    /** A barcode on the receipt: its type, number and bitmap as text. */
    @Getter
    @Accessors(fluent = true)
    @AllArgsConstructor
    @ToString
    public static class Barcode {
        private final String type;
        private final String nr;
        private final String bitmap;
    }
}
