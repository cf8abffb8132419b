/*
 * Reads and writes JPEG images in a file cache, optionally passing the bytes through AESEncrypter.
 * getImage and saveImage are static synchronized, so they share the class lock and a read never
 * overlaps a write. saveImage treats an existing file as already cached and returns true without
 * writing, so an old image stays until its file is removed. getFile and makeRootDir build a file
 * under a directory, creating that one directory first.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dalvivo.actibook.util.crypto.AESEncrypter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JPEGFileCache {

    /**
     * Returns null when the file is missing or decoding fails; errors, including OutOfMemoryError,
     * are logged and swallowed rather than thrown. The file is read as it is when encryptKey is
     * null or encrypt is false; otherwise the whole file is decrypted into memory first.
     */
    public static synchronized Bitmap getImage(String filePath, String encryptKey, boolean encrypt) {
        File file = new File(filePath);
        if (file.exists()) {
            Bitmap bitmap = null;
            FileInputStream fin = null;
            ByteArrayOutputStream bos = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888;
                // these options reach only the plain-file decode below.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;

                if (encryptKey == null || !encrypt) {
                    Bitmap original = BitmapFactory.decodeFile(file.getPath(), options);

                    if (original != null) {
                        // The copy is mutable and in RGB_565; the decoded original is then
                        // recycled so only the copy holds pixel memory.
                        bitmap = original.copy(Bitmap.Config.RGB_565, true);
                    }
                    if (original != null) {
                        original.recycle();
                    }
                } else {
                    fin = new FileInputStream(file);

                    bos = new ByteArrayOutputStream();

                    AESEncrypter encrypter = AESEncrypter.getInstance(encryptKey);
                    encrypter.decrypt(fin, bos);

                    byte[] bytes = bos.toByteArray();

                    // The decrypted bytes are decoded with default options, so the result's config
                    // is the decoder's choice, and it is null if the bytes are not a valid image.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * mkdir creates only the last path element, so the parent of dirPath must already exist;
     * failures are logged, not reported.
     */
    public static void makeRootDir(String dirPath) {
        try {
            File file = new File(dirPath);

            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static File getFile(String dirPath, String filePath) {
        File file = null;

        makeRootDir(dirPath);

        try {
            // The two strings are joined with no separator, so dirPath must end in one; for
            // example "/cache/" plus "a.jpg" gives "/cache/a.jpg".
            file = new File(dirPath + filePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return file;
    }

    public static synchronized boolean saveImage(String filePath, Bitmap image, String encryptKey, boolean encrypt) {
        if (StringUtil.isBlank(filePath)) {
            return false;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            boolean isCreate = false;
            try {
                File parentDit = file.getParentFile();
                if (!parentDit.exists()) {
                    parentDit.mkdirs();
                }
                // createNewFile returns false when the file appeared in the meantime or cannot be
                // made, and that case returns false before any stream is opened.
                isCreate = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!isCreate) {
                return false;
            }

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (fos == null) {
                return false;
            }

            byte[] bytes = BitmapUtil.bmp2data(image, Bitmap.CompressFormat.JPEG);

            // A failed compress leaves the empty file just created, so it is closed and deleted to
            // keep a half-made entry out of the cache.
            if (bytes == null) {
                try {
                    fos.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
                file.delete();
                return false;
            }

            if (encryptKey != null && encrypt && !TextUtils.isEmpty(encryptKey)) {
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

                AESEncrypter encrypter = AESEncrypter.getInstance(encryptKey);
                encrypter.encrypt(bis, fos);
            } else {
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                try {
                    bos.write(bytes);
                    fos.flush();
                    bos.flush();
                    fos.close();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        fos.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }
                    file.delete();
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }
}
