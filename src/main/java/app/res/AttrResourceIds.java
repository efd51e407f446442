package app.res;

/**
 * Callers compile this constant in, so changing it needs their recompilation.
 */
public final class AttrResourceIds {
  // Generated attribute resource id.
  public static final int id = 2130968834;
}
