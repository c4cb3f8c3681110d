// Stand-in for the games.moisoni google-iab billing connector (not served): why a billing call failed.
package games.moisoni.google_iab.enums;

public enum ErrorType {
    BILLING_UNAVAILABLE,
    PRODUCT_NOT_EXIST,
    USER_CANCELED
}
