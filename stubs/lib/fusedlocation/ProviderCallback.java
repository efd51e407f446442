// Stands in for Play services' fused location provider callback interface (location client
// internals).
package fusedlocation;

import android.os.IInterface;

public interface ProviderCallback extends IInterface {
}
