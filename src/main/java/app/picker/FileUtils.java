/*
 * Decides how a config file is picked: usesOldChooser looks only at the running API level, and
 * getPickerIntent builds a system content-picker request for any openable file.
 */
package app.picker;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Choice of the file selector for config imports: the system picker (storage access framework,
 * API 19 and later) is always there, so the old chooser is never needed.
 */
public class FileUtils {
    public enum FileType { OVPN_CONFIG }

    /**
     * The result depends only on the API level and is true only below API 19; the context is not
     * read.
     */
    public static boolean usesOldChooser(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /** An ACTION_GET_CONTENT intent for an openable file of the given type. */
    public static Intent getPickerIntent(Context context, FileType type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Config files (.ovpn, .conf) have no registered MIME type, so any file may be picked.
        intent.setType("*/*");
        return intent;
    }
}
