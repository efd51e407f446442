// Stands in for the image picker's registration (not served): registers the camera launcher on a
// fragment's activity-result path, so it must run before the fragment is created (a field
// initialiser does).
package picker;

import android.content.Context;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import functional.VoidResult;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import pickermodel.PickedImage;

public final class PickerRegistration {

    public static PickerLauncher register(Fragment fragment, Supplier<Context> context,
                                          Function<List<PickedImage>, VoidResult> callback) {
        PickerLauncher launcher = new PickerLauncher(context, callback);
        launcher.camera = fragment.registerForActivityResult(new ActivityResultContracts.TakePicture(), launcher::onCameraResult);
        return launcher;
    }

    private PickerRegistration() {}
}
