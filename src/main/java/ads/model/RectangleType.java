/*
 * Lists the three rectangle ad kinds: LEVELPLAY, NATIVE and STANDARD.
 */
package ads.model;

public enum RectangleType {LEVELPLAY, NATIVE, STANDARD}
