// Stands in for the image picker's launcher (not served), camera only: it starts the camera
// (ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT) on a new file in the app's Pictures folder, shared
// through imagepicker.FileUriProvider, and hands the photo back when the camera returns RESULT_OK.
package picker;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.activity.result.ActivityResultLauncher;

import functional.VoidResult;

import imagepicker.FileUriProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import pickermodel.PickedImage;

public class PickerLauncher {

    private final Supplier<Context> context;
    private final Function<List<PickedImage>, VoidResult> callback;
    ActivityResultLauncher<Uri> camera;
    private File photo;

    PickerLauncher(Supplier<Context> context, Function<List<PickedImage>, VoidResult> callback) {
        this.context = context;
        this.callback = callback;
    }

    public void launch(PickerConfig config) throws IOException {
        Context ctx = context.get();
        File folder = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        photo = File.createTempFile("IMG_", ".jpg", folder);
        camera.launch(FileUriProvider.instance.getFileUri(ctx, photo));
    }

    void onCameraResult(Boolean taken) {
        if (taken) {
            callback.apply(Collections.singletonList(new PickedImage(photo)));
        } else {
            photo.delete();
        }
        photo = null;
    }
}
