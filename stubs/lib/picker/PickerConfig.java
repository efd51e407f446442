// Stands in for the image picker's configuration (not served), with the settings the app makes.
package picker;

import com.esafirm.imagepicker.features.ReturnMode;

public class PickerConfig {

    // The camera-only picker takes one photo per launch, which every limit of one or more allows;
    // the values are kept as the caller sets them.
    private ReturnMode returnMode;
    private boolean showCamera;
    private int limit;

    public void setReturnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
