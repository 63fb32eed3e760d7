package uk.dralarix.charles.stanley;

/**
 * The ad types of the interstitial helpers.
 */
final class AdTypes {
    static final int DEFAULT = 0;

    private AdTypes() {
    }
}
