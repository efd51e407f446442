/*
 * fail() always throws IllegalStateException; its Void return type lets it stand in a return
 * statement.
 */
package imagepicker;

public final class UnreachableKt {
  static {
    new UnreachableKt();
  }

  public static final Void fail() {
    throw new IllegalStateException("This should not happen. Please open an issue!");
  }

  private UnreachableKt() {
  }
}
