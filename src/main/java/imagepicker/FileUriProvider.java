/*
 * Turns a file into a content Uri through the FileProvider whose authority is the app's package
 * name plus a fixed suffix.
 */
package imagepicker;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public final class FileUriProvider {
    public static final FileUriProvider instance = new FileUriProvider();

    public final Uri getFileUri(Context context, File file) {
        Context appContext = context.getApplicationContext();
        // For package com.example.app this gives com.example.app.imagepicker.provider;
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        String authority = String.format(Locale.ENGLISH, "%s%s", appContext.getPackageName(), ".imagepicker.provider");
        return FileProvider.getUriForFile(appContext, authority, file);
    }

    private FileUriProvider() {}
}
