package app.cytelin.com.bluedanble.Utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * File helpers for the database copies and the log files.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Copies the whole stream, then closes both streams, also when the copy fails.
     */
    public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream; every other count is written as read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The nested finally closes out even when in.close() throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Returns the absolute path of the directory basepath on external storage, created if needed.
     * If that cannot be written, the same directory below the app's own files directory is used.
     */
    public static String getStorageDirectoryPath(String basepath) {
        File directory = new File(Environment.getExternalStorageDirectory(), basepath);
        // The directory must exist, or be created, and be writable; if either fails, the fallback
        // below the files directory is used.
        if (!(directory.isDirectory() || directory.mkdirs()) || !directory.canWrite()) {
            Log.w(TAG, "external storage not writable, using the app's files directory");
            directory = new File(BlueDANBLEApplication.getContext().getFilesDir(), basepath);
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }

    /**
     * The file that DataBaseAdapter.exportDatabase writes: fileName in the root of external
     * storage.
     */
    public static File getTarget(Context c, String fileName) {
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }

    /**
     * The whole file with its line breaks kept. Returns "" on any error, never null.
     */
    public static String readTextFile(String path) {
        StringBuilder text = new StringBuilder();
        FileReader reader = null;
        try {
            reader = new FileReader(path);
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.e(TAG, "could not read " + path + ": " + e.getLocalizedMessage());
            // The finally block still closes the reader before this return.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return text.toString();
    }
}
