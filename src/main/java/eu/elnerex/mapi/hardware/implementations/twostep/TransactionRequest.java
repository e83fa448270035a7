/*
 * Holds one transaction request and converts it to and from an ASCII message. The message has a
 * fixed 52-character header: "00C1", an 8-digit terminal number, a one-digit currency flag, an
 * 11-digit amount in cents, 20 spaces, "000000" and a 2-digit transaction type. When the flag is
 * 1, length-tag-value segments may follow the header. deserialize checks each field and reports
 * the first problem it finds as an InvalidMessageException carrying an ETransactionResult. TwoStep
 * turns that result into an error response.
 */
package eu.elnerex.mapi.hardware.implementations.twostep;

import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.Locale;

public class TransactionRequest {
    /**
     * These fields are package-private and are filled directly by deserialize and read by TwoStep.
     * AmountCurrency is null when the message carries no currency.
     */
    long TerminalNumber;
    Currency AmountCurrency;
    long AmountInCents;
    ETransactionType TransactionType;

    static byte[] serialize(TransactionRequest transactionRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append("00C1");
        sb.append(String.format(Locale.ROOT, "%08d", transactionRequest.TerminalNumber));
        // The flag is 1 only when a currency is set. deserialize accepts '0' or '1' here and
        // rejects any other character with InvalidMessageVersionNumber.
        sb.append(String.format(Locale.ROOT, "%01d", (transactionRequest.AmountCurrency == null) ? 0 : 1));
        sb.append(String.format(Locale.ROOT, "%011d", transactionRequest.AmountInCents));
        // The 20 spaces and the six zeros pad the header out to the 52 characters that deserialize
        // expects; deserialize never reads them.
        sb.append(String.format(Locale.ROOT, "%20s", ""));
        sb.append(String.format(Locale.ROOT, "%06d", 0));
        // Sale is written as 00 and Refund as 06. Any other type makes translateTransactionType
        // throw IllegalArgumentException.
        sb.append(String.format(Locale.ROOT, "%02d", translateTransactionType(transactionRequest.TransactionType)));

        if (transactionRequest.AmountCurrency != null) {
            String currencyString = transactionRequest.AmountCurrency.getCurrencyCode();

            // For a currency code of "EUR", this appends "005", then "02", then "EUR". The length
            // counts the tag digits plus the code.
            sb.append(String.format(Locale.ROOT, "%03d", 2 + currencyString.length())); // 2 + currencyString.length() (2 is the length of the 2-byte ID field type)
            sb.append(String.format(Locale.ROOT, "%02d", 2)); // TLV tag
            sb.append(currencyString);
        }

        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    byte[] serialize() {
        return serialize(this);
    }

    static TransactionRequest deserialize(byte[] requestByteArray) throws InvalidMessageException {
        TransactionRequest result = new TransactionRequest();

        String requestServerString = new String(requestByteArray, StandardCharsets.US_ASCII);

        // 52 is the fixed header length. The trailing segments are only read past this point.
        if (requestServerString.length() < 52) {
            throw new InvalidMessageException(ETransactionResult.SyntaxError);
        }

        if (!requestServerString.substring(0, 4).equals("00C1")) {
            throw new InvalidMessageException(ETransactionResult.SyntaxError);
        }

        try {
            result.TerminalNumber = Long.parseLong(requestServerString.substring(4, 12));
        } catch (NumberFormatException e) {
            throw new InvalidMessageException(ETransactionResult.SyntaxError);
        }

        boolean currencyIsPresent;
        switch (requestServerString.charAt(12)) {
            case '0':
                currencyIsPresent = false;
                break;
            case '1':
                currencyIsPresent = true;
                break;
            default:
                throw new InvalidMessageException(ETransactionResult.InvalidMessageVersionNumber);
        }

        try {
            // Positions 13 to 24 hold the 11-digit amount. The check below accepts only 1 to
            // 9999999 cents. Zero or less gives AmountNotAllowed, and more than the upper bound
            // gives AmountTooHigh.
            result.AmountInCents = Long.parseLong(requestServerString.substring(13, 24));
        } catch (NumberFormatException e) {
            throw new InvalidMessageException(ETransactionResult.SyntaxError);
        }

        if (result.AmountInCents < 1) {
            throw new InvalidMessageException(ETransactionResult.AmountNotAllowed);
        } else if (result.AmountInCents > 9999999) {
            throw new InvalidMessageException(ETransactionResult.AmountTooHigh);
        }

        // If the type digits are not numeric, the value stays 0 and the request is read as a Sale.
        // A numeric value other than 0 or 6 is rejected with SyntaxError.
        int transactionTypeInt = 0;
        try {
            transactionTypeInt = Integer.parseInt(requestServerString.substring(50, 52));
        } catch (NumberFormatException ignored) {
            // Ignore this exception. Instead, transactionTypeInt will have its default value of 0.
        }

        try {
            result.TransactionType = translateTransactionType(transactionTypeInt);
        } catch (IllegalArgumentException e) {
            throw new InvalidMessageException(ETransactionResult.SyntaxError);
        }

        if (currencyIsPresent) {
            int currencyStringPosition = 52;

            // Walks the segments one after another until the string ends. Each segment needs at
            // least 5 characters for its 3-digit length and 2-digit tag; fewer than that is a
            // SyntaxError.
            while (requestServerString.length() > currencyStringPosition) {
                if (requestServerString.length() < (currencyStringPosition + 5)) {
                    throw new InvalidMessageException(ETransactionResult.SyntaxError);
                }

                try {
                    // The substring calls advance currencyStringPosition as they read. For
                    // "00501EUR" at position 52, the length 005 minus 2 gives 3, tag 01 is read,
                    // the position moves to 57, and "EUR" is taken from 57 to 60.
                    int segmentIdentifierLength = Integer.parseInt(requestServerString.substring(currencyStringPosition, currencyStringPosition += 3)) - 2;
                    int segmentTag = Integer.parseInt(requestServerString.substring(currencyStringPosition, currencyStringPosition += 2));

                    if (segmentIdentifierLength < 0 || requestServerString.length() < (currencyStringPosition + segmentIdentifierLength)) {
                        throw new InvalidMessageException(ETransactionResult.SyntaxError);
                    }

                    // Only tag 1 is read as a currency code. Segments with other tags are skipped
                    // by their stated length, and an unknown code is reported as SyntaxError.
                    if (segmentTag == 1) {
                        String currencyString = requestServerString.substring(currencyStringPosition, currencyStringPosition + segmentIdentifierLength);

                        try {
                            result.AmountCurrency = Currency.getInstance(currencyString);
                        } catch (Exception e) {
                            throw new InvalidMessageException(ETransactionResult.SyntaxError);
                        }
                    }

                    // Add the length of the data and prepare for the next iteration of the loop
                    currencyStringPosition += segmentIdentifierLength;

                } catch (NumberFormatException e) {
                    throw new InvalidMessageException(ETransactionResult.SyntaxError);
                }
            }
        }

        return result;
    }

    /**
     * Maps wire code 0 to Sale and 6 to Refund. The overload below does the reverse mapping.
     */
    private static ETransactionType translateTransactionType(final int transactionType) throws IllegalArgumentException {
        switch (transactionType) {
            case 0:
                return ETransactionType.Sale;
            case 6:
                return ETransactionType.Refund;
            default:
                throw new IllegalArgumentException("Unsupported transaction type");
        }
    }

    private static int translateTransactionType(final ETransactionType transactionType) throws IllegalArgumentException {
        switch (transactionType) {
            case Sale:
                return 0;
            case Refund:
                return 6;
            default:
                throw new IllegalArgumentException("Unsupported transaction type");
        }
    }
}
