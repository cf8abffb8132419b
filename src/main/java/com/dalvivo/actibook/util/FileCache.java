/*
 * Keeps an on-disk cache of book content: files are read back (optionally AES-decrypted into
 * memory), written from streams (optionally AES-encrypted), or fetched over HTTP and stored. Any
 * path containing "/system/" is treated as a system file: the stream read and write methods never
 * encrypt it, and on disk its last extension is swapped for ".dat", with ".tmp" or ".data" used as
 * the name while writing and a rename once the content is flushed. Every name helper uses the same
 * extension-replacing regex, so readers such as getInputStream, isExists and isFileEqualsSize find
 * what the writers stored only by applying replaceSystemFileName to the same logical path.
 * Failures are printed and reported as null, false or a silent return, never thrown to the caller.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.util.crypto.AESEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCache
{
    /**
     * Sent as the User-Agent header by getInputStreamFromServer, saveJpegFile and isUrlUseful; it
     * is public and non-final, so any caller can change it for all later requests.
     */
    public static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 ActiBook";

    /**
     * SDカード上の指定パスのファイルを取得した上で、対象ファイルがシステムファイル（パスに/system/を含むファイル）の場合は拡張子を.datに変換する。
     * 拡張子を変換した上でそのファイルにアクセスし、InputStreamのインスタンスを生成する。
     * 何らかの原因でファイルが発見できなければnullを返す。
     * 
     * 
     * @param path アクセス対象パス。
     * @param key 暗号化時に利用したキー。
     * @param encrypted データが暗号化されていればtrue。
     * 
     * @return InputStreamのインスタンス。
     */
    public static InputStream getInputStream(String path, String key, boolean encrypted)
    {
            // パスから必要ならば拡張子を変換する
            String replacedPath = replaceSystemFileName(path);

            // The existence check uses the rewritten name, so for "/x/system/a.png" it looks for
            // "/x/system/a.dat", the name the save methods leave behind.
            File file = new File(replacedPath);
            ByteArrayOutputStream baos = null;
            if(! file.exists()) {
                    return null;
            }
            // is becomes the returned stream; is0 only feeds the decrypter and is closed in the
            // finally, which is fine because the decrypted bytes have already been copied into
            // memory.
            InputStream is = null;
            InputStream is0 = null;

            try {
                // System files are read raw whatever the encrypted flag says, matching the save
                // methods that never encrypt them; a null key also falls back to raw reading.
                if(isSystemFile(replacedPath) || key == null || ! encrypted) {
                        is = new FileInputStream(file);
                }
                else {
                        // The whole file is decrypted into baos and then wrapped in a
                        // ByteArrayInputStream, so memory use grows with file size.
                        AESEncrypter encrypter = AESEncrypter.getInstance(key);
                        is0 = new FileInputStream(file);
                        // 復号した内容をメモリ上に展開する
                        baos = new ByteArrayOutputStream();
                        encrypter.decrypt(is0, baos);
                        is = new ByteArrayInputStream(baos.toByteArray());
                }
            }
            catch(Exception e) {
                // An exception leaves is null (in the decrypt branch it is assigned last), so
                // callers get the same null as for a missing file.
                e.printStackTrace();
            }
            finally {
                if(is0 != null) {
                    try {
                        is0.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Closing a ByteArrayOutputStream does not affect the array already produced by
                // toByteArray.
                if(baos != null) {
                    try {
                        baos.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
            // The caller owns the returned stream and must close it; in the plain branch it is an
            // open FileInputStream.
            return is;
    }

    /**
     * SDカード上の指定パスへInputStreamの内容を保存する。
     *
     *
     * @param path   保存先のパス。
     * @param inputStream コピー元ファイルコンテンツを内包したストリーム。
     * @param key  暗号化する場合に使用するキー。
     * @param encrypt 暗号化する場合はtrue。
     */
    public static void saveInputStream(String path, InputStream inputStream, String key, boolean encrypt)
    {
        // もしシステムファイルのパスでかつtmpファイルが既に存在していれば指定パスのファイルを削除する
        if (isSystemTmpFileExists(path)) {
            // Runs only when a ".tmp" sibling of a system path already exists; it deletes the file
            // at the given path, e.g. "/s/system/a.png", while the leftover ".tmp" is truncated by
            // the FileOutputStream below.
            File systemTmpFile = new File(path);
            systemTmpFile.delete();
        }

        // パスから必要ならば拡張子を変換する
        // 　システムファイルの場合は一旦.tmpに保存し、ファイル保存完了を待って.datファイルにファイル名変更する
        path = replaceUnDownloadedSystemFileNameToTmp(path);

        FileOutputStream os = null;
        try {
            // For a system path this opens the ".tmp" name; other paths are written in place.
            os = new FileOutputStream(path);

            // isSystemFile is tested on the rewritten path, which still contains "/system/", so
            // the result is the same as for the original path.
            if (key == null || isSystemFile(path) || ! encrypt) {
                // Plain copy in 256-byte chunks until read returns -1; the bytes pass through
                // unchanged.
                byte[] buf = new byte[256];
                int readSize = -1;

                while ((readSize = inputStream.read(buf)) != -1) {
                    os.write(buf, 0, readSize);
                }
            } else {
                AESEncrypter encrypter = AESEncrypter.getInstance(key);
                // encrypt consumes the whole input and writes the ciphertext into os.
                encrypter.encrypt(inputStream, os);
            }

            // The flush comes before the rename below, so the file takes its final name only with
            // its content written: "a.tmp" is renamed to "a.dat", and non-system paths are left as
            // they are.
            os.flush();

            // ファイル保存が完了しているので、ファイル名を保存予定名に変更する
            renameSystemFileName(path);
        } catch (Exception e) {
            // A failure midway leaves whatever was written under the ".tmp" or in-place name, and
            // the caller gets no result.
            e.printStackTrace();
        } finally {
            // The method closes the input stream itself, so callers must not reuse it afterwards.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
            		e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
            		e.printStackTrace();
                }
            }
        }
    }

    /**
     * SDカード上の指定パスへInputStreamの内容を保存する。
     *
     *
     * @param path   保存先のパス。
     * @param inputStream コピー元ファイルコンテンツを内包したストリーム。
     * @param key  暗号化する場合に使用するキー。
     * @param encrypt 暗号化する場合はtrue。
     */
    public static void saveInputStreamForLocalHtml5(String path, InputStream inputStream, String key, boolean encrypt)
    {
        // パスから必要ならば拡張子を変換する
        // 　システムファイルの場合は一旦.datに保存し、ファイル保存完了を待って元のパス名に変更する
        String pathTemp = replaceSystemFileName(path);

        // pathTemp is the ".dat" name for system paths ("/s/system/i.html" becomes
        // "/s/system/i.dat"), otherwise it equals path.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(pathTemp);

            // Testing the original path gives the same answer as testing pathTemp, since only the
            // extension differs.
            if (key == null || isSystemFile(path) || ! encrypt) {
                byte[] buf = new byte[256];
                int readSize = -1;

                while ((readSize = inputStream.read(buf)) != -1) {
                    os.write(buf, 0, readSize);
                }
            } else {
                AESEncrypter encrypter = AESEncrypter.getInstance(key);
                encrypter.encrypt(inputStream, os);
            }

            os.flush();

            // The finished ".dat" file is renamed back to the requested path, so the final file
            // keeps its original extension; for non-system paths this is a rename to itself. The
            // renameTo result is not checked.
            File file = new File(pathTemp);
            file.renameTo(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * SDカード上の指定パスへInputStreamの内容を保存する。
     * 
     * @param path   保存先のパス。
     * @param inputStream コピー元ファイルコンテンツを内包したストリーム。
     * @param key  暗号化する場合に使用するキー。
     * @param encrypt 暗号化する場合はtrue。
     * @param mode 7の場合は保存後に元のパス名へ変更する。
     */
    public static void saveInputStreamForLinkFile(String path, InputStream inputStream, String key, boolean encrypt, int mode)
    {
        FileOutputStream os = null;

        try {
            File file = new File(path);

            // Creates the missing parent directories and an empty file at the original path before
            // the content is written under the temporary name.
            if(!file.exists()){
                File parentFile = file.getParentFile();
                if(!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                file.createNewFile();
            }

            // パスから必要ならば拡張子を変換する
            String replacedPathTmp = replaceSystemFileNameLink(path);

            // For system paths the content goes to the ".data" name ("/s/system/m.mp3" becomes
            // "/s/system/m.data"); other paths are written directly.
            os = new FileOutputStream(replacedPathTmp);

            if (key == null || isSystemFile(path) || ! encrypt) {
                byte[] buf = new byte[256];
                int readSize = -1;

                while ((readSize = inputStream.read(buf)) != -1) {
                    os.write(buf, 0, readSize);
                }
            } else {
                AESEncrypter encrypter = AESEncrypter.getInstance(key);
                encrypter.encrypt(inputStream, os);
            }

            os.flush();

            // mode 7 の場合は元のパス名へ変更する
            if(mode == 7){
                File fileunZip = new File(replacedPathTmp);
                fileunZip.renameTo(new File(path));

            }else{
                // それ以外は.datのパス名へ変更する
                String replacedPath = replaceSystemFileName(path);
                File originalFile = new File(replacedPathTmp);

                originalFile.renameTo(new File(replacedPath));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
            		e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * InputStreamの内容を指定パスへ保存する。
     * 
     * 暗号化しない場合、書き込み中にタスクが停止されたら保存中のファイルを削除する。
     * 
     * @param task ダウンロードタスク。
     * @param localFilepath 保存先のパス。
     * @param inputStream コピー元ファイルコンテンツを内包したストリーム。
     * @param key 暗号化する場合に使用するキー。
     * @param encode 暗号化する場合はtrue。
     */
    public static void saveVideoInputStream(SystemFileDownloadTask task, String localFilepath, InputStream inputStream, String key, boolean encode) {

        // Writes straight to the ".dat" name for system paths, with no temporary name.
        String fixLocalFilepath = replaceSystemFileName(localFilepath);
        FileOutputStream outputStream = null;

        try {
                outputStream = new FileOutputStream(fixLocalFilepath);
                // Same rule as the other savers, written the other way round: encrypt only with a
                // key, a non-system path and encode set.
                if (key != null && ! isSystemFile(fixLocalFilepath) && encode) {
                        AESEncrypter encrypter = AESEncrypter.getInstance(key);
                        encrypter.encrypt(inputStream, outputStream);
                } else {
                        byte[] buffer = new byte[256];
                        int readSize = -1;
                        while ((readSize = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, readSize);
                                // Checked after each 256-byte chunk: once the task reports a stop,
                                // the partial file is removed through the task and the loop ends;
                                // the finally block still closes both streams. Only the plain
                                // branch checks this.
                                if (task.isStop()) {
                                        task.deleteFile(fixLocalFilepath);
                                        break;
                                }
                        }
                }
        } catch (IOException e) {
                e.printStackTrace();
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if(inputStream != null) {
                        try {
                                inputStream.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                if(outputStream != null) {
                        try {
                                outputStream.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
        }
    }
    
    /**
     * Sends a GET to url and returns the body stream on 200 or 201; on 301 or 302 it reads the
     * Location header and requests that address once more. It returns null for a malformed URL,
     * any other status or any exception. The caller owns the returned stream.
     */
    public static InputStream getInputStreamFromServer(String url) {

            URL resourceUrl = null;

            try {
                    resourceUrl = new URL(url);
            } catch (MalformedURLException e) {
                    e.printStackTrace();
            }

            if(resourceUrl == null) {
                    return null;
            }

            try {
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) resourceUrl.openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.setRequestProperty("Content-length", "0");
                    httpUrlConnection.setRequestProperty("Charset", "UTF-8");
                    httpUrlConnection.setRequestProperty("User-Agent", USER_AGENT);
                    httpUrlConnection.setUseCaches(false);
                    httpUrlConnection.setAllowUserInteraction(false);
                    // Automatic redirects are off, so 301 and 302 reach the code below instead of
                    // being followed silently.
                    httpUrlConnection.setInstanceFollowRedirects(false);

                    httpUrlConnection.connect();

                    int httpStatusCode = httpUrlConnection.getResponseCode();

                    if(httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_CREATED) {
                            return httpUrlConnection.getInputStream();
                    }

                    String responseHeader = "Location";
                    if(httpStatusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                    httpStatusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            String locationUrl = httpUrlConnection.getHeaderField(responseHeader);
                            httpUrlConnection.disconnect();

                            try {
                                    // If Location cannot be parsed, resourceUrl keeps the old URL
                                    // and the second request goes to the original address.
                                    resourceUrl = new URL(locationUrl);
                            } catch (MalformedURLException e) {
                                    e.printStackTrace();
                            }

                            // The second connection uses library defaults: none of the request
                            // settings above are applied to it.
                            httpUrlConnection = (HttpURLConnection) resourceUrl.openConnection();
                            int redirectStatusCode = httpUrlConnection.getResponseCode();
                            if(redirectStatusCode == HttpURLConnection.HTTP_OK || redirectStatusCode == HttpURLConnection.HTTP_CREATED) {
                                    return httpUrlConnection.getInputStream();
                            }
                    }
            } catch(Exception e) {
                    e.printStackTrace();
            }

            return null;

    }

    /**
     * Deletes exactly the given path, with no system-name rewriting, and returns the result of
     * File.delete.
     */
    public static boolean deleteFile(String path){
    	File file = new File(path);
    	return file.delete();
    }
    
    /**
     * SDカード上へ指定URLのXMLファイル・マニフェストを保存する。
     * 
     *
     *
     * @param saveFilePath 保存先のパス。
     * @param urlPath XML保存へアクセス先URL。
     * @param key  暗号化する場合に使用するキー。
     * @param encrypt 暗号化する場合はtrue。
     */
    public static boolean saveXMLFile(String saveFilePath, String urlPath, String key, boolean encrypt) {
    	// Any existing file at saveFilePath counts as already saved and the network is not
    	// touched; no system-name rewriting is done here.
    	File file = new File(saveFilePath);

    	// 既にパスが存在する場合は保存済みとしてtrueを返す
    	if(file.exists()) {
    		return true;
    	}

        InputStream is = getInputStreamFromServer(urlPath);
    	if(is == null) {
    		return false;
    	}


    	FileOutputStream fos = null;
    	InputStreamReader fisr = null;
        OutputStreamWriter osw = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(saveFilePath);

            // Unlike the stream savers there is no system-file check: only the key and the flag
            // decide encryption.
            if (key != null && encrypt) {
                    AESEncrypter encrypter = AESEncrypter.getInstance(key);
                    encrypter.encrypt(is, fos);
            } else {
                 	// The plain branch decodes and re-encodes with the platform default charset,
                 	// one character at a time, flushing after each.
                 	fisr = new InputStreamReader(is);
                 	osw=new OutputStreamWriter(fos);
                   		int chr;

                   		while ((chr=fisr.read())!=-1){
                   		osw.write(chr);
                   		osw.flush();
                   	}

            }
            // saved becomes true only after the whole copy; an IOException or
            // IllegalStateException leaves it false.
            saved = true;
        } catch (IllegalStateException e) {
            	e.printStackTrace();
        } catch (IOException e) {
    		e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
            		e.printStackTrace();
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
            		e.printStackTrace();
                }
            }
            if(osw != null) {
                try {
               	osw.close();
                } catch (IOException e) {
            		e.printStackTrace();
                }
            }
            if(fisr != null){
            	try {
            		fisr.close();
            	 } catch (IOException e) {
                 	e.printStackTrace();
            	 }
            }
        }
        // The partly written file is deleted so the exists check at the top does not count it as
        // saved on the next call.
        if (!saved) {
            file.delete();
            return false;
        }
        return true;
    }

    /**
     * SDカード上へ指定URLのJPEGファイルを保存する。
     *
     *
     *
     * @param saveFilePath 保存先のパス。
     * @param urlPath JPEG取得先URL。
     * @param key  暗号化する場合に使用するキー。
     * @param encrypt 暗号化する場合はtrue。
     */
    public static boolean saveJpegFile(String saveFilePath, String urlPath, String key, boolean encrypt) {
        // Same early return as saveXMLFile: an existing file counts as saved.
        File file = new File(saveFilePath);

        // 既にパスが存在する場合は保存済みとしてtrueを返す
        if(file.exists()) {
            return true;
        }



        URL resourceUrl = null;
        InputStream is = null;

        try {
            resourceUrl = new URL(urlPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if(resourceUrl == null) {
            return false;
        }

        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) resourceUrl.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setRequestProperty("Content-length", "0");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            httpUrlConnection.setRequestProperty("User-Agent", USER_AGENT);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setAllowUserInteraction(false);

            httpUrlConnection.connect();

            int httpStatusCode = httpUrlConnection.getResponseCode();

            // Any status other than 200 returns false at once, before a stream is taken.
            if(httpStatusCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            if(httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_CREATED) {
                is = httpUrlConnection.getInputStream();
            }

            String responseHeader = "Location";
            if(httpStatusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    httpStatusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String locationUrl = httpUrlConnection.getHeaderField(responseHeader);
                httpUrlConnection.disconnect();

                try {
                    resourceUrl = new URL(locationUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                httpUrlConnection = (HttpURLConnection) resourceUrl.openConnection();
                int redirectStatusCode = httpUrlConnection.getResponseCode();
                if(redirectStatusCode == HttpURLConnection.HTTP_OK || redirectStatusCode == HttpURLConnection.HTTP_CREATED) {
                    is = httpUrlConnection.getInputStream();
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        //パラメータ宣言
        InputStream ba = null;
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888; inPurgeable lets older
        // Android versions reclaim the pixel memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;

        FileOutputStream fos = null;
        boolean saved = false;

        try {
            // The download is decoded and re-encoded, so the saved bytes are a fresh JPEG from
            // BitmapUtil.bmp2data, not the received bytes. A null decode returns false before any
            // file is created, though the finally still closes is.
            Bitmap bitmapTest = BitmapFactory.decodeStream(is, null, options);
            if (bitmapTest == null) {
                return false;
            }
            byte[] imagebyte = BitmapUtil.bmp2data(bitmapTest, Bitmap.CompressFormat.JPEG);

            fos = new FileOutputStream(file);

            // There is no system-file check here either; encryption depends only on the key and
            // the flag.
            if (key != null && encrypt) {
                ba = new ByteArrayInputStream(imagebyte);
                AESEncrypter encrypter = AESEncrypter.getInstance(key);
                encrypter.encrypt(ba, fos);
            } else {
                fos.write(imagebyte);
            }
            saved = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ba != null) {
                try {
                    ba.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // As in saveXMLFile, a failed save removes the file so a later call retries the download.
        if (!saved) {
            file.delete();
            return false;
        }
        return true;
    }

    /**
     * 指定キャッシュにすでに存在しているかどうか。
     * 
     * システムファイルの場合はファイル名を置換した上で確認する。
     * 
     * @param path  パス。
     * 
     * @return 存在する場合はtrue。
     */
    public static boolean isExists(String path) {
            // For "/s/system/a.png" this is true only if "/s/system/a.dat" exists; saves that end
            // under the original name (saveInputStreamForLocalHtml5, link saves with mode 7) are
            // not found this way.
            String replacedPath = replaceSystemFileName(path);
            return new File(replacedPath).exists();
    }
    
    /**
     * Plain existence test with no system-name rewriting, the same as isFileListExists.
     */
    public static boolean multiIsExists(String path) {
        return new File(path).exists();
    }
    
    public static boolean isFileListExists(String path) {
        return new File(path).exists();
    }

    /**
     * Replaces the last extension of a path containing "/system/" with ".dat". The regex needs a
     * dot followed by characters other than dot or slash up to the end, so only the final segment
     * is affected: "/b/system/img.v2.png" becomes "/b/system/img.v2.dat", while "/b/system/readme"
     * does not match and is returned unchanged.
     */
    public static String replaceSystemFileName(String path) {
            if(isSystemFile(path)) {
                    path = path.replaceAll("\\.[^./]+$", ".dat");
            }
            return path;
    }


    /**
     * Same rule with ".tmp", e.g. "/b/system/a.png" becomes "/b/system/a.tmp"; saveInputStream
     * writes under this name before renaming.
     */
    public static String replaceUnDownloadedSystemFileNameToTmp(String path) {
        if(isSystemFile(path)) {
                path = path.replaceAll("\\.[^./]+$", ".tmp");
        }
        return path;
    }

    /**
     * True only for system paths whose ".tmp" sibling exists; non-system paths always give false.
     */
    public static boolean isSystemTmpFileExists(String path) {
        if(isSystemFile(path)) {
            String tmpPath = path.replaceAll("\\.[^./]+$", ".tmp");
            return new File(tmpPath).exists();
        }

        return false;
    }

    /**
     * Given the ".tmp" path from saveInputStream, replaceSystemFileName turns "a.tmp" into "a.dat"
     * and the file is renamed there; the renameTo result is ignored.
     */
    public static void renameSystemFileName(String path) {
        if(isSystemFile(path)) {
            File tmp = new File(path);
            tmp.renameTo(new File(replaceSystemFileName(path)));
        }
    }

    // リンク用にシステムファイルの拡張子を.dataに変換させる
    public static String replaceSystemFileNameLink(String path) {
        // Gives a third name, distinct from ".tmp" and ".dat", which saveInputStreamForLinkFile
        // writes to before its rename.
        if(isSystemFile(path)) {
                path = path.replaceAll("\\.[^./]+$", ".data");
        }
        return path;
    }

    /**
     * A substring test anywhere in the path, directory names included: "/sdcard/book/system/a.png"
     * is true, "/sdcard/mysystem/a.png" and "/sdcard/system.png" are false. The loop stops at the
     * first match, so it is one find() test.
     */
    private static boolean isSystemFile(String path) {
            boolean isSystemFile = false;
            Pattern systemPattern = Pattern.compile("/system/");
            Matcher matcher = systemPattern.matcher(path);
            while(matcher.find()) {
                    isSystemFile = true;
                    break;
            }
            return isSystemFile;
    }

    // 既にコピーが完了しているかどうかを検査する
    public static boolean isFileEqualsSize(Page page, String desPath) {
        // The result depends only on whether the ".dat"-mapped destination exists; no sizes are
        // compared.
        boolean flag = false;
        
        String fixFilePath = replaceSystemFileName(desPath);
        File desSystemFile = new File(fixFilePath);
        
        //ファイルが存在するだけで良いようにする。
        if(desSystemFile.exists()) {
            flag = true;
        }
        else {
            flag = false;
        }
        
        return flag;
    }


    /**
     * SDカード上の指定パスから指定パスへファイルコピーを行う。
     * 
     * @param src   コピー元パス。
     * @param dst   コピー先パス。
     * @param key   コピー元が暗号化されていた場合に使用する復号化キー。復号化の必要がない場合はnull。
     * @param encrypted コピー元が暗号化されていれば true。
     */
    public static void copyFile(String src, String dst, String key, boolean encrypted)
    {
            // Reads src through getInputStream and writes it with saveInputStream using the same
            // key and flag, so an encrypted source is stored encrypted again under the same key. A
            // missing src ends in a silent return. For system paths, src is read from its ".dat"
            // name and dst goes through ".tmp" to ".dat".
            InputStream inputStream = getInputStream(src, key, encrypted);

            if(inputStream == null) {
                    return;
            }

            saveInputStream(dst, inputStream, key, encrypted);
    }

    /**
     * Returns true when a GET to urlPath answers 200, 301 or 302; a malformed URL, any other
     * status or any exception gives false. The response body is never read.
     */
    public static boolean isUrlUseful(String urlPath) {

        URL resourceUrl = null;

        try {
            resourceUrl = new URL(urlPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if(resourceUrl == null) {
            return false;
        }

        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) resourceUrl.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setRequestProperty("Content-length", "0");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            httpUrlConnection.setRequestProperty("User-Agent", USER_AGENT);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setAllowUserInteraction(false);

            httpUrlConnection.connect();

            int httpStatusCode = httpUrlConnection.getResponseCode();

            if(httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_MOVED_PERM && httpStatusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                return false;
            }

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
}
