/*
 * Enumerates three exit kinds, in order: NATIVE, BANNER and NOAD.
 */
package ads.model;

public enum ExitType {

    NATIVE,
    BANNER,
    NOAD,
}
