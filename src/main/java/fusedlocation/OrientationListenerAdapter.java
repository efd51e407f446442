/*
 * Orientation callback stub adding no behaviour; FusedLocationManager keys instances by listener.
 */
package fusedlocation;

import locationapi.OrientationCallbackStub;

final class OrientationListenerAdapter extends OrientationCallbackStub {
}
