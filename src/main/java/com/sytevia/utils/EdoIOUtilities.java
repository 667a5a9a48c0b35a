package com.sytevia.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.androidquery.util.AQUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, asset and stream helpers. None of them throws: failures are logged and reported by the
 * return value (false or null).
 */
public final class EdoIOUtilities {
    private static final String TAG = "EdoIOUtilities";

    private EdoIOUtilities() {
    }

    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            AQUtility.copy(in, out);
            return true;
        } catch (IOException e) {
            EdoLog.e(TAG, "copyFile " + src + " -> " + dst, e);
            return false;
        } finally {
            AQUtility.close(in);
            AQUtility.close(out);
        }
    }

    /**
     * Whole file as UTF-8 text, null when it cannot be read.
     */
    public static String readTextFile(String path) {
        try {
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            EdoLog.e(TAG, "readTextFile " + path, e);
            return null;
        }
    }

    /**
     * Whole asset (path inside assets/, e.g. "edong/html/x.html") as UTF-8 text, null when it
     * cannot be read.
     */
    public static String readAssetsFile(String assetPath) {
        try {
            return readStream(AQUtility.getContext().getAssets().open(assetPath));
        } catch (IOException e) {
            EdoLog.e(TAG, "readAssetsFile " + assetPath, e);
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it; null for a null stream or a read
     * error.
     */
    public static String readStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AQUtility.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            EdoLog.e(TAG, "readStream", e);
            return null;
        } finally {
            AQUtility.close(in);
        }
    }

    /**
     * Unpacks the zip stream into destDir, keeping the folders of its entries. The stream is left
     * open for the caller.
     */
    public static boolean unZipFolder(InputStream zip, String destDir) {
        ZipInputStream zin = new ZipInputStream(zip);
        try {
            String destCanon = new File(destDir).getCanonicalPath();
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(destCanon) && !filePath.startsWith(destCanon + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        AQUtility.copy(zin, out);
                    } finally {
                        AQUtility.close(out);
                    }
                }
                zin.closeEntry();
            }
            return true;
        } catch (IOException e) {
            EdoLog.e(TAG, "unZipFolder " + destDir, e);
            return false;
        }
    }

    /**
     * Copies the asset folder assetDir (e.g. "edong/img") with its sub-folders into destDir.
     */
    public static boolean copyAssetsImage(Context c, String assetDir, String destDir) {
        AssetManager am = c.getAssets();
        try {
            String[] names = am.list(assetDir);
            if (names == null) {
                return true;
            }
            for (String name : names) {
                String assetPath = assetDir + "/" + name;
                File dst = new File(destDir, name);
                String[] children = am.list(assetPath);
                if (children != null && children.length > 0) {
                    if (!(dst.isDirectory() || dst.mkdirs()) || !copyAssetsImage(c, assetPath, dst.getAbsolutePath())) {
                        return false;
                    }
                } else {
                    InputStream in = am.open(assetPath);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(dst);
                        AQUtility.copy(in, out);
                    } finally {
                        AQUtility.close(in);
                        AQUtility.close(out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            EdoLog.e(TAG, "copyAssetsImage " + assetDir, e);
            return false;
        }
    }
}
