// Stands in for the image picker's picked-image model (not served): one photo file the camera
// replacement in picker.* hands back.
package pickermodel;

import java.io.File;

public class PickedImage {

    private final File file;

    public PickedImage(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }
}
