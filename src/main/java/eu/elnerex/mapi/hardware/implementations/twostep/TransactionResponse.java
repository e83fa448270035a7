package eu.elnerex.mapi.hardware.implementations.twostep;

import eu.elnerex.mapi.hardware.implementations.issuer.EIssuerInfo;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The answer to a two-step transaction request, in the request's fixed-width ASCII form: "00C2",
 * terminal number (8), amount in cents (11), issuer (2), result (2).
 */
public class TransactionResponse {
    public long TerminalNumber;
    public long AmountInCents;
    public EIssuerInfo IssuerInfo;
    public ETransactionResult TransactionResult;

    public byte[] serialize() {
        return ("00C2"
                + String.format(Locale.ROOT, "%08d", TerminalNumber)
                + String.format(Locale.ROOT, "%011d", AmountInCents)
                + String.format(Locale.ROOT, "%02d", IssuerInfo == null ? 0 : IssuerInfo.code())
                + String.format(Locale.ROOT, "%02d", TransactionResult == null ? ETransactionResult.NotOK.code() : TransactionResult.code()))
                .getBytes(StandardCharsets.US_ASCII);
    }
}
