package com.dalvivo.actibook.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvivo.actibook.util.FileCache;

import java.io.IOException;
import java.io.InputStream;

public class BitmapClient {
    
    /**
     * Synchronized on the class, so only one fetch-and-decode runs at a time. Returns null when
     * the stream is null or cannot be decoded.
     */
    public static synchronized Bitmap getBitmapFromServer(String path) {
        return decodeFromServer(path, null);
    }

    /**
     * Fetches path from the server and decodes it with options (null for the defaults), then
     * closes the stream. Not synchronized, so downloads run side by side. Returns null when the
     * stream is null or cannot be decoded.
     */
    public static Bitmap decodeFromServer(String path, BitmapFactory.Options options) {
        InputStream in = FileCache.getInputStreamFromServer(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do once decoding is finished
                }
            }
        }
    }

    /**
     * Decodes as RGB_565, then copies into a mutable bitmap and recycles the decoded one. Returns
     * null if decoding fails.
     */
    private static Bitmap getBitmap(InputStream in) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
        Bitmap ret = null;
        if (bitmap != null) {
            ret = bitmap.copy(Bitmap.Config.RGB_565, true);
            bitmap.recycle();
        }
        return ret;
    }
}
