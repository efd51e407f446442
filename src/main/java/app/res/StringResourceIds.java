package app.res;

/**
 * Callers compile this constant in, so changing it needs their recompilation.
 */
public final class StringResourceIds {
  // Generated string resource id.
  public static final int id = 2131952349;
}
