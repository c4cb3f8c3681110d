// Stand-in for the games.moisoni google-iab billing connector (not served): the kind of a store product.
package games.moisoni.google_iab.enums;

public enum ProductType {
    INAPP,
    SUBS
}
