/*
 * Holds attribute id arrays and index constants for positions in them: firstIndex and secondIndex
 * cover the two entries of itemAttrIds, and zeroIndex through sixIndex cover the seven entries of
 * layoutAttrIds.
 */
package app.res;

public final class StyleableIds {
  public static final int firstIndex = 0;
  public static final int secondIndex = 1;

  public static final int zeroIndex = 0;
  public static final int oneIndex = 1;
  public static final int twoIndex = 2;
  public static final int threeIndex = 3;
  public static final int fourIndex = 4;
  public static final int fiveIndex = 5;
  public static final int sixIndex = 6;

  // Generated attribute resource ids.
  public static final int[] itemAttrIds = new int[] {
          2130969065,
          2130969364
  };
  /**
   * Each index constant reads the entry at its position, so reordering or inserting an id shifts
   * what every later index refers to.
   */
  public static final int[] layoutAttrIds = new int[] {
          16842931,
          2130969078,
          2130969079,
          2130969080,
          2130969125,
          2130969134,
          2130969135
  };
}
