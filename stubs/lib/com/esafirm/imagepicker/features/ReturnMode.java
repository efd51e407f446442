// Stands in for the esafirm image picker's ReturnMode (not served): the camera replacement in
// picker.* knows the camera-only mode the app asks for.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    /**
     * This stub has only this value; the library's enum has more.
     */
    CAMERA_ONLY
}
