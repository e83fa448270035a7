package eu.elnerex.mapi.hardware.implementations.issuer;

/**
 * The issuer of the card a two-step transaction was paid with; code() is its number in a
 * transaction response.
 */
public enum EIssuerInfo {
    NoCardSwipe(0), Maestro(1), MasterCard(2), Visa(3), VPay(4), Other(99);

    private final int code;

    EIssuerInfo(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
