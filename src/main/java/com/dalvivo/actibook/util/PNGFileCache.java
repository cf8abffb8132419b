/*
 * Reads and writes PNG images in a file cache, passing the bytes of some files through
 * AESEncrypter. Reads decide by whether a key is given, while writes decide by whether the path
 * starts with Storage.SD_CARD_DIR, so a file needs the key on reading exactly when it was written
 * under that directory. Both methods log exceptions and close the streams they opened.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvivo.actibook.util.crypto.AESEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PNGFileCache {
    static String TAG = "PNGFileCache";


    /**
     * Returns null when the file is missing or when decoding or decrypting fails, since any
     * exception ends in the catch with bitmap still null. The result is a mutable ARGB_8888 copy,
     * which keeps alpha.
     */
    public static Bitmap getImage(String filePath, BitmapFactory.Options options, String encryptKey) {
        File file = new File(filePath);
        if (file.exists()) {
            Bitmap bitmap = null;
            FileInputStream fin = null;
            ByteArrayOutputStream bos = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inPurgeable = true;

                if (encryptKey == null) {
                    Bitmap original = BitmapFactory.decodeFile(file.getPath(), opts);
                    bitmap = original.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    AESEncrypter encrypter = AESEncrypter.getInstance(encryptKey);

                    fin = new FileInputStream(file);

                    bos = new ByteArrayOutputStream();

                    // The full decrypted file is held in memory before decoding, alongside the
                    // decoded bitmap.
                    encrypter.decrypt(fin, bos);

                    byte[] bytes = bos.toByteArray();

                    Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (original != null)
                        bitmap = original.copy(Bitmap.Config.ARGB_8888, true);
                }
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
     * Returns nothing, so callers cannot tell whether the write succeeded; an existing file is
     * truncated and overwritten, and parent directories are not created here.
     */
    public static void saveImage(String filePath, Bitmap image, String encryptKey) {
        File file = new File(filePath);

        InputStream is = null;
        OutputStream fout = null;

        try {

            byte[] bytes = BitmapUtil.bmp2data(image, Bitmap.CompressFormat.PNG);

            fout = new FileOutputStream(file);

            // Under Storage.SD_CARD_DIR the PNG bytes go through AESEncrypter with encryptKey;
            // anywhere else they are written as they are and the key is ignored.
            if (!filePath.startsWith(Storage.SD_CARD_DIR)) {
                fout.write(bytes);
            } else {
                is = new ByteArrayInputStream(bytes);

                AESEncrypter encrypter = AESEncrypter.getInstance(encryptKey);

                encrypter.encrypt(is, fout);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
