// Stands in for Play services' device orientation listener interface (location client internals).
package locationapi;

import android.os.IInterface;

public interface OrientationCallback extends IInterface {
}
