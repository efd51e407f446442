/*
 * Holds a one-entry attribute id array and zeroIndex, its only valid position.
 */
package app.res.styles;

public final class StyleResourceIds {
    // Generated attribute resource ids.
    public static final int[] attrIds = new int[] {
            2130969380
    };

    public static final int zeroIndex = 0;
}
