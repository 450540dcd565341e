/*
 * Static helpers for files on Android storage: copying streams and files, creating files along
 * with their parent folders, deleting single files or whole directory trees, renaming, choosing
 * cache and files directories, classifying extensions, and saving strings or bytes. Logging goes
 * through writeLogToFile, which builds a timestamped line and a per-day file name. It then hands
 * both to saveMsgToFile, which prunes log files older than three days and appends the line on the
 * RxJava io scheduler. Device ids are read synchronously with Okio and written asynchronously the
 * same way. deleteFile and fileRename share the gSyncCode monitor. The two disk-path getters
 * memoize their answers in static fields.
 */
package com.ixlatix.locksdk.Utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileUtils {
    private static final int MD5_FILE_BUFFER_LENGTH = 1024 * 1024;
    /**
     * Empty array used purely as a monitor: deleteFile and fileRename synchronize on it, so a
     * rename cannot interleave with a recursive delete.
     */
    private static final byte[] gSyncCode = new byte[0];
    /**
     * Evaluated once at class load from the primary external storage root; LOG_DIRECTORY and
     * LOG_DIRECTORY1 are built from it.
     */
    public static final String mSdRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();// 获取sd卡目录
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Memoized result of getDiskCachePath; reused only while the directory it names still exists,
     * otherwise recomputed.
     */
    private  static  String diskCachePath = null;
    /**
     * Memoized result of getDiskFilePath, kept under the same rule as diskCachePath.
     */
    private static String diskCacheFilePath = null;
    /**
     * Closes a possibly null resource and prints rather than rethrows an IOException, so callers
     * can use it in finally blocks without their own try.
     */
    public static void closeIO(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Copies the whole stream into dstFile through a 10 KB buffer, replacing any existing file; a
     * null stream returns without creating anything. The BufferedInputStream wrapper is closed by
     * try-with-resources, which closes the caller's stream too. The parent folder must already
     * exist, or FileOutputStream throws.
     */
    public static void copyFile(InputStream inputStream, File dstFile) throws IOException {
        if(inputStream == null) {
            return;
        }

        // The delete result is ignored; opening FileOutputStream truncates the file either way.
        if(dstFile.exists()) {
            dstFile.delete();
        }
        try (BufferedInputStream bis = new BufferedInputStream(inputStream);
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile))){
            byte[] data = new byte[10240];
            int len = -1;
            // read gives -1 only at end of stream; on each pass only the first len bytes of data
            // are valid.
            while((len = bis.read(data)) != -1) {
                bos.write(data, 0, len);
            }
            bos.flush();
        }
    }
    /**
     * Opens srcFile and delegates to copyFile, which closes the stream; a missing source throws
     * FileNotFoundException before dstFile is touched.
     */
    public static void copyFileVideo(File srcFile, File dstFile) throws IOException {
        FileInputStream inputStream = new FileInputStream(srcFile);
        copyFile(inputStream, dstFile);
    }

    /**
     * Returns true once createNewFile has been reached for a file that did not exist, without
     * checking what createNewFile or mkdirs report. An existing file, or any exception, gives
     * false.
     */
    public static boolean createFile(File file) {
        try {
            if (!file.exists()) {
                // The canonical path is cut at its last separator to get the parent folder, e.g.
                // /a/b/c.txt yields /a/b.
                String parentPath = file.getCanonicalPath();
                if (parentPath.lastIndexOf(File.separator) >= 0) {
                    parentPath = parentPath.substring(0, parentPath
                            .lastIndexOf(File.separator));
                    File parentDir = new File(parentPath);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                }
                file.createNewFile();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds gSyncCode for the whole walk; the recursive calls re-enter the same monitor, which
     * Java allows. An empty path or a missing file counts as success. For a directory the result
     * is only that of the final delete, so it is false whenever a child could not be removed and
     * the folder is still non-empty.
     */
    public static boolean deleteFile(String filePath) {
        synchronized (gSyncCode) {
            if (TextUtils.isEmpty(filePath))
                return true;
            File file = new File(filePath);
            if (!file.exists()) {
                return true;
            }
            if (file.isFile()) {
                return file.delete(); // 删除指定文件
            }
            // Something that exists but is neither a file nor a directory is left in place and
            // reported as failure.
            if (!file.isDirectory()) {// 不是目录
                return false;
            }
            // listFiles returns null on an I/O error or when the folder cannot be read; then only
            // the final delete is attempted.
            File[] children = file.listFiles();
            if (children != null) { // 不忽略子目录
                for (File child : children) {
                    if (child.isFile()) {
                        child.delete(); // 删除子文件
                    } else if (child.isDirectory()) { // 子目录
                        deleteFile(child.getAbsolutePath());// 递归删除
                    }
                }
            }
            return file.delete(); // 删除指定目录
        }
    }

    /**
     * Folder for daily log files: saveMsgToFile writes here and deleteOldLogFiles prunes it.
     * Reassigning this public static redirects both.
     */
    public static String LOG_DIRECTORY = mSdRootPath + "/Download/refresh_logs";
    public static String LOG_DIRECTORY1 = mSdRootPath + "/Download/";

    /**
     * Removes plain files in LOG_DIRECTORY whose last-modified time is more than three days ago;
     * subfolders are not entered. A missing folder is a no-op.
     */
    private static void deleteOldLogFiles() {
        File logDir = new File(LOG_DIRECTORY);

        if (logDir.exists() && logDir.isDirectory()) {
            File[] files = logDir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // Three days is 259,200,000 ms, which fits in an int; a file last changed
                        // 73 hours ago gives diff 262,800,000 and is deleted.
                        long diff = System.currentTimeMillis() - file.lastModified();
                        // 检查文件是否超过3天（毫秒数）
                        if (diff > 3 * 24 * 60 * 60 * 1000) {
                            file.delete(); // 删除文件
                            System.out.println("已删除旧日志文件：" + file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs under the same lock as deleteFile. It returns false when the source is missing, and
     * otherwise returns whatever File.renameTo reports.
     */
    public static boolean fileRename(String srcFilePath, String destFilePath) {
        synchronized (gSyncCode) {
            File srcFile = new File(srcFilePath);
            File destFile = new File(destFilePath);
            if (!srcFile.exists()) {
                return false;
            }
            return srcFile.renameTo(destFile);// 修改文件名
        }
    }

    /**
     * Prefers the app-specific external cache when external storage is mounted and that folder
     * exists or can be made; otherwise it falls back to the internal cache. The chosen path is
     * logged in both branches.
     */
    public static File getCacheDir(Context context) {
        Log.i("getCacheDir", "cache sdcard state: " + Environment.getExternalStorageState());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                if (cacheDir.exists() || cacheDir.mkdirs()) {
                    Log.i("getCacheDir", "cache dir: " + cacheDir.getAbsolutePath());
                    return cacheDir;
                }
            }
        }
        File cacheDir = context.getCacheDir();
        Log.i("getCacheDir", "cache dir: " + cacheDir.getAbsolutePath());
        return cacheDir;
    }

    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * External storage is used when it is mounted or is not removable. If getExternalCacheDir
     * still returns null, the internal cache path is used instead. The answer is stored in
     * diskCachePath for later calls.
     */
    public static String getDiskCachePath(Context context) {
        if (diskCachePath != null && new File(diskCachePath).exists())
            return diskCachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File f = context.getExternalCacheDir();
            if (f != null)
                diskCachePath = f.getPath();
            else
                diskCachePath = context.getCacheDir().getPath();
        } else {
            diskCachePath = context.getCacheDir().getPath();
        }
        return diskCachePath;
    }

    /**
     * Same scheme as getDiskCachePath, but for the app files directory, memoized in
     * diskCacheFilePath.
     */
    public static String getDiskFilePath(Context context) {
        if (diskCacheFilePath != null && new File(diskCacheFilePath).exists())
            return diskCacheFilePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File f = context.getExternalFilesDir(null);
            if (f != null)
                diskCacheFilePath = f.getPath();
            else
                diskCacheFilePath = context.getFilesDir().getPath();
        } else {
            diskCacheFilePath = context.getFilesDir().getPath();
        }
        return diskCacheFilePath;
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the dot is
     * last. So photo.JPG gives JPG, archive.tar.gz gives gz and name. gives an empty string. Case
     * is kept; the is* checks compare ignoring case.
     */
    public static String getExtensionName(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            if ((dot > -1) && (dot < (fileName.length() - 1))) {
                return fileName.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Unlike getCacheDir this does no mount check; it falls back to internal cache only when the
     * external one is null.
     */
    public static File getExternalCacheDir(Context context) {
        File dirFile = context.getExternalCacheDir();
        if (dirFile == null) {
            dirFile = context.getCacheDir();
        }

        return dirFile;
    }

    public static String getFileExtensionFromUrl(String url) {
        if ((url != null) && (url.length() > 0)) {
            int slash = url.lastIndexOf("/");
            if (slash >= 0) {
                url = url.substring(slash + 1);
            }

            String ext = "";
            int dot = url.lastIndexOf('.');
            if ((dot > -1) && (dot < (url.length() - 1))) {
                ext = url.substring(dot + 1);
            }

            if (ext.length() > 4) {
                ext = "";
            }
            return ext;
        }

        return "";
    }

    public static String getFileName() {
        Random random = new Random();
        // Adds a random 0–9999 to the current millis and drops the first four digits:
        // 1234567890123 plus 500 gives 1234567890623, so the name is Log_567890623.txt.
        return "Log_" + Long.toString(System.currentTimeMillis() + random.nextInt(10000)).substring(4) + ".txt";
    }

    /**
     * Compares against the bare extension without a dot, ignoring case: MP3 gives true, .mp3 gives
     * false.
     */
    public static boolean isAudio(String postfix) {
        if (TextUtils.isEmpty(postfix))
            return false;
        if ("amr".equalsIgnoreCase(postfix) ||
                "aac".equalsIgnoreCase(postfix) ||
                "mp3".equalsIgnoreCase(postfix) ||
                "wav".equalsIgnoreCase(postfix))
            return true;
        return false;
    }

    public static boolean isImage(String img) {
        if (TextUtils.isEmpty(img))
            return false;
        if ("jpg".equalsIgnoreCase(img) ||
                "jpeg".equalsIgnoreCase(img) ||
                "png".equalsIgnoreCase(img) ||
                "webp".equalsIgnoreCase(img) ||
                "gif".equalsIgnoreCase(img))
            return true;
        return false;
    }

    public static boolean isVideo(String postfix) {
        if (TextUtils.isEmpty(postfix))
            return false;
        if ("mp4".equalsIgnoreCase(postfix) ||
                "avi".equalsIgnoreCase(postfix))
            return true;
        return false;
    }

    /**
     * Returns the whole file read as UTF-8, trailing characters included. On any read failure, or
     * an empty file, a fresh random UUID is returned instead, as 32 upper-case hex characters
     * without dashes. That new id is not written back here; writeUniqueDeviceIdByOKIO is the
     * matching writer.
     */
    public static String readUniqueDeviceIdByOKIO(String filePath) {
        BufferedSource source = null;
        File uniqueDeviceId = new File(filePath);
        String deviceId;
        try {
            source = Okio.buffer(Okio.source(uniqueDeviceId));
            deviceId = source.readUtf8();
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "";
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        return deviceId;
    }

    /**
     * Writes content as UTF-8 into path/fileName, overwriting it; the folder must already exist.
     * The writer is flushed so its encoded bytes reach fos before try-with-resources closes fos.
     * Any I/O error is printed and gives false.
     */
    public static boolean save(File path, String fileName, String content) {
        File file = new File(path, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(content);
            osw.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the whole array to path/fileName, overwriting it. Any exception, including one from a
     * null array, is printed and gives false.
     */
    public static boolean saveByte(byte[] results, File path, String fileName) {
        File file = new File(path, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(results, 0, results.length);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Returns at once; the append runs on the io scheduler, so lines from separate calls can reach
     * the file in any order. The file and its folders are created if missing, and old logs are
     * pruned before writing. Errors are printed inside subscribe, and the emitter never signals,
     * so both consumers below receive nothing.
     */
    public static void saveMsgToFile(final String fileName, final String message ,final Context context) {
        Observable.create(new ObservableOnSubscribe<Void>() {
                    @Override
                    public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                        BufferedSink bufferedSink = null;
                        try {
                            String path = FileUtils.LOG_DIRECTORY + "/" + fileName;
                            File file = new File(path);
                            if(!file.exists()){
                                FileUtils.createFile(file);
                            }
                            // 在每次写日志前调用清理方法
                            deleteOldLogFiles();
                            // appendingSink keeps earlier lines of the same day; the sink is
                            // closed in finally even after a failed write.
                            bufferedSink = Okio.buffer(Okio.appendingSink(file));
                            bufferedSink.writeUtf8(message);
                            // Entries are separated by a lone carriage return.
                            bufferedSink.writeUtf8("\r");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (bufferedSink != null) {
                                bufferedSink.close();
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Void>() {
                    @Override
                    public void accept(Void ignore) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {

                    }
                });
    }

    /**
     * 日记写入到文件
     */
    public static void writeLogToFile(String tag, String text, Context context) {
        Date nowtime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        // Each line has the form timestamp:tag -- > text. The timestamp comes from
        // TimeUtils.getCurTimeString with a pattern carrying milliseconds and zone offset.
        String needWriteMessage = TimeUtils.getCurTimeString(dateFormat) + ":" + tag + " -- > " + text;
        // A formatter of its own: SimpleDateFormat is not safe to share between threads.
        String needWriteFile = new SimpleDateFormat("yyyy-MM-dd").format(nowtime) + ".txt";
        // Naming the file after the local date means all messages logged on one day append to the
        // same yyyy-MM-dd.txt.
        saveMsgToFile(needWriteFile,needWriteMessage,context);
    }

    /**
     * Replaces the file's contents with deviceId on the io scheduler and returns immediately. If
     * the file is missing and cannot be created, the write is skipped. Errors are printed, never
     * delivered to the subscriber, and onComplete is called on every path.
     */
    public static void writeUniqueDeviceIdByOKIO(String deviceId, String filePath) {
        Observable.<Void>create(emitter ->{
            File uniqueDeviceId = new File(filePath);
            if (!uniqueDeviceId.exists() && !FileUtils.createFile(uniqueDeviceId)) {
                emitter.onComplete();
                return;
            }
            BufferedSink bufferedSink = null;
            try {
                bufferedSink = Okio.buffer(Okio.sink(uniqueDeviceId));
                bufferedSink.writeUtf8(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedSink != null) {
                    try {
                        bufferedSink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignore-> {}, ignore-> {});
    }

    /**
     * Creates the target and its parent folders when missing, then overwrites the target with the
     * source bytes through an 8 KB buffer. Unlike the stream overload, this one returns false on
     * any exception, such as a missing source, instead of throwing.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        try {
            // 目标文件不存在时，创建该文件及其目录
            if (!toFile.exists()) {
                String parentPath = toFile.getCanonicalPath();
                if (parentPath.lastIndexOf(File.separator) >= 0) {
                    parentPath = parentPath.substring(0,parentPath.lastIndexOf(File.separator));
                    File parentDir = new File(parentPath);
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                }
                        toFile.createNewFile();
            }
            try (InputStream fosfrom = new FileInputStream(fromFile);
                 FileOutputStream fosto = new FileOutputStream(toFile)) {
                byte bt[] = new byte[8192];
                int c;
                // FileInputStream.read with a non-empty buffer returns at least one byte or -1, so
                // testing > 0 ends only at end of stream.
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c); //将内容写到新文件当中
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Path-string form of the File overload, with the same status result.
     */
    public static boolean copyFile(String fromPath, String toPath) {
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);
        return copyFile(fromFile, toFile);
    }
}
