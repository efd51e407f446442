// Stands in for the "no value" result type (Kotlin's Unit) that the image picker's callbacks
// return; the picker replacement (picker.*) is not served.
package functional;

public final class VoidResult {
    private VoidResult() {}
}
