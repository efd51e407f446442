// Stands in for Play services' proxy of a provider callback in another process (location client
// internals).
package fusedlocation;

import android.os.IBinder;

final class ProviderCallbackProxy implements ProviderCallback {
    private final IBinder remote;

    ProviderCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
