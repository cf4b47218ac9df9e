package com.zalnolin.fmslib;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * File helpers: text files, copying streams, deleting trees and the caches folder.
 */
public final class FMSFile {
    private FMSFile() {}

    /** The application's cache directory. */
    public static File fileForCaches() {
        return FMSApplication.getInstance().getCacheDir();
    }

    /** The file's content as UTF-8 text, or null if it can't be read. */
    public static String stringFromFile(File file) {
        try {
            return FMSUtils.stringFromInputStream(new FileInputStream(file));
        } catch (IOException e) {
            FMSLog.e("FMSFile.stringFromFile: can't read " + file, e);
            return null;
        }
    }

    /** Writes the string as UTF-8 to the file; answers whether it worked. */
    public static boolean saveStringToFile(File file, String string) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(string == null ? new byte[0] : string.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            FMSLog.e("FMSFile.saveStringToFile: can't write " + file, e);
            return false;
        }
    }

    /** Copies the input to the output and closes both. */
    public static void copyStream(InputStream in, OutputStream out) {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            FMSLog.e("FMSFile.copyStream failed", e);
        }
    }

    /** Deletes the file, or the folder with everything in it. */
    public static boolean deleteFiles(File file) {
        if (file == null || !file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        return file.delete();
    }

    /** The last component of a path or URL ("a/b/c.css" gives "c.css"). */
    public static String getLastPathComponent(String path) {
        if (path == null) return null;
        String trimmed = path;
        while (trimmed.length() > 1 && trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        int slash = trimmed.lastIndexOf('/');
        return slash == -1 ? trimmed : trimmed.substring(slash + 1);
    }

    /** Opens a URL: file:///android_asset/... from the assets, other file: URLs from disk, the rest over the network. */
    public static InputStream inputStreamForURL(Uri uri) throws IOException {
        String path = uri.getPath();
        if ("file".equals(uri.getScheme()) && path != null) {
            if (path.startsWith("/android_asset/")) {
                return FMSApplication.getInstance().getAssets().open(path.substring("/android_asset/".length()));
            }
            return new FileInputStream(path);
        }
        return new URL(uri.toString()).openStream();
    }
}
