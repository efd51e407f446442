package fusedlocation;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;

final class AvailabilityNotifier implements ListenerHolder.Notifier<Object> {
    AvailabilityNotifier(LocationCallbackAdapter locationCallbackAdapter, LocationAvailability locationAvailability) {
    }
}
