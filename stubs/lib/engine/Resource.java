// Stands in for the image-loading engine's Resource interface: a loaded value with its
// size, released through recycle().
package engine;

public interface Resource<Z> {
    Class<Z> getResourceClass();

    Z get();

    int size();

    void recycle();
}
