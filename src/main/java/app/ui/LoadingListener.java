/*
 * Callback through which a child fragment passes a loading state to its parent fragment.
 */
package app.ui;

public interface LoadingListener {
    void setLoading (boolean state);
}
