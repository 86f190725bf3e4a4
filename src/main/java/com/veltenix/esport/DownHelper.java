/*
 * Connects a JavaScript game in the Egret native player to a native zip update flow. JS messages
 * on "callNative" either ask for native info, answered at once, or start a download. For a
 * download, a local zip is reused if its trailing MD5 verifies; otherwise it is fetched on a
 * background thread and checked. It is then extracted into FileUtils' tmp path and copied onward
 * by FileUtils.copyTmpToPreloadUrl. Each progress or error report goes to "callJS" as
 * "doDownLoadStateCallback|" plus JSON, posted on the UI thread.
 */
package com.veltenix.esport;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class DownHelper {
    private Activity activity;
    private String TAG = "DownHelper";
    private EgretNativeAndroid nativeAndroid;
    private String downZipUrl;

    /**
     * Registers the JS handler right away, so messages can arrive as soon as the object exists.
     */
    DownHelper(EgretNativeAndroid nativeAndroid, Activity activity) {
        this.nativeAndroid = nativeAndroid;
        this.activity = activity;
        registerNativeInterfaces();
    }

    /**
     * Clears the "callNative" handler by registering null in its place.
     */
    private void removeNativeInterfaces() {
        nativeAndroid.setExternalInterface("callNative",null);
    }

    /**
     * Messages are JSON with a "type" field: "startDownloadZip" also needs "downUrl", and
     * "getNativeInfo" needs nothing else. Other types are ignored, and malformed JSON or a missing
     * key only prints a stack trace.
     */
    private void registerNativeInterfaces() {
        nativeAndroid.setExternalInterface("callNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String str = "Native get message: ";
                str += message;
                Log.d(TAG, str);
                try {
                    JSONObject obj = new JSONObject(message);
                    String type = obj.getString("type");
                    if(type.equals("startDownloadZip")) {
                        String url = obj.getString("downUrl");
                        startDownloadZip(url);
                    }
                    else if(type.equals("getNativeInfo")) {
                        setNativeInfo_ToJs();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The save path is the zip directory plus the file name taken from the URL, so the same URL
     * maps to the same local file across calls. A verified file left from an earlier run is
     * extracted straight away on the calling thread. A file that fails verification is deleted
     * before a fresh download.
     */
    private void startDownloadZip(String downloadUrl) {
        downZipUrl = downloadUrl;
        final String zipUrl = downloadUrl;
        final String zipSaveFile = FileUtils.getZipPath() + FileUtils.getFileName(zipUrl);
        if (FileUtils.isFileExist(zipSaveFile) != null) {
            File file = new File(zipSaveFile);
            if (checkZipMd5(file))//校验md5，校验过，尝试解包
            {
                unzip(file);
                return;
            } else {
                FileUtils.removeFile(zipSaveFile);
            }
        }

        // Reached when no file exists or the bad one was just removed, so the append-mode stream
        // below normally starts from an empty file.
        final File file = new File(zipSaveFile);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Set only when the transfer ends without an exception; verification and
                // extraction run only then.
                boolean finish = false;
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    URL url = new URL(zipUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // The request is sent here; a connection failure throws into the catch and
                    // reports Error_DownLoad.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();
                        //没有文件就生成，有文件就追加数据
                        outputStream = new FileOutputStream(file, true);
                        //连接返回所有内容的长度
                        int contentLength = connection.getContentLength();

                        // contentLength is -1 when the server sends no length, and JS then
                        // receives totalSize -1 alongside a growing curSize.
                        int total = 0;
                        byte[] buffer = new byte[1024 * 4];
                        int len = 0;
                        // Each chunk is written, then reported with the running total. For
                        // example, a 10000-byte body read in full 4096-byte chunks gives curSize
                        // 4096, 8192, then 10000.
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                            total += len;
                            JSONObject obj = new JSONObject();
                            obj.put("totalSize",contentLength);
                            obj.put("curSize",total);
                            doDownLoadStateCallback(DownStep.DownStep_DownLoadZip,obj);
                            Log.d(TAG, "下载进度：" + "total=" + total + "contentLength=" + contentLength);
                        }
                    }
                    // 非200响应也进入md5校验，由校验失败上报错误
                    finish = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message becomes the "reason", and finish stays false, so
                    // verification is skipped.
                    doDownLoadErrorStateCallback(DownErrorCode.Error_DownLoad,e);
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If closing fails the thread returns here, so neither verification nor
                        // any further callback follows.
                        return;
                    }
                }
                // Verification and extraction run on this download thread, not on the UI thread.
                if (finish) {
                    if(checkZipMd5(file))//校验md5，校验过，尝试解包
                    {
                        unzip(file);
                    }
                    else {
                        doDownLoadErrorStateCallback(DownErrorCode.Error_CheckZipMd5,null);
                    }
                }
            }

        };
        new Thread(runnable).start();

    }

    /**
     * Expects the file to hold content followed by a 16-byte raw MD5 of that content. It streams 1
     * KB blocks: bytes before contentSize feed the digest, bytes after it are collected as the
     * expected hash, and a block straddling the boundary is split. Returns false on any exception.
     */
    private boolean checkZipMd5(File file) {
        FileInputStream in = null;
        try {
            // 文件末尾16字节为内容的md5
            int contentSize = (int) file.length() - 16;
            // A file of 16 bytes or fewer has no content to hash and is rejected.
            if (contentSize <= 0) {
                return false;
            }
            byte[] bufferFile = new byte[1024];
            byte[] bufferMd5 = new byte[16];
            int allSize = 0;
            int lenMd5 = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            int lenFile = 0;
            while ((lenFile = in.read(bufferFile)) != -1) {
                int lastAllSize = allSize;
                allSize += lenFile;
                // Example, if each read fills the buffer: a 2020-byte file gives contentSize 2004.
                // The first block hashes bytes 0 to 1023. The second reaches 2020 past 2004, so
                // its first 980 bytes (2004 - 1024) are hashed and its last 16 are copied into
                // bufferMd5.
                if (allSize > contentSize) {
                    // The whole block lies past the content, so every byte belongs to the stored
                    // hash.
                    if (lastAllSize >= contentSize) {
                        for (int i = 0; i < lenFile; i++) {
                            bufferMd5[lenMd5] = bufferFile[i];
                            lenMd5++;
                        }
                    } else {
                        md5.update(bufferFile, 0, contentSize - lastAllSize);
                        for (int i = contentSize - lastAllSize; i < lenFile; i++) {
                            bufferMd5[lenMd5] = bufferFile[i];
                            lenMd5++;
                        }
                    }
                } else {
                    md5.update(bufferFile, 0, lenFile);
                }
            }

            byte[] contentMd5 = md5.digest();
            // The stored trailing 16 bytes must equal, byte for byte, the digest of everything
            // before them.
            return Arrays.equals(bufferMd5, contentMd5);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Extracts every entry into FileUtils.getTmpPath(), then deletes the zip, reports
     * FinishUnZipFile and starts the copy step with progress reporting. An exception stops
     * extraction, deletes the zip and reports Error_UnZip. Files already written stay in the tmp
     * path.
     */
    private void unzip(File file) {
        int BUFFER = 4096; // 这里缓冲区我们使用4KB，

        //大致解析思路： 首先读出这个压缩包内的所有文件，然后再创建一堆空文件，最后再把内容写到这些空文件中去

        String strEntry; // 保存每个zip的条目名称
        // Entry names are appended directly to this path, so it must end with a separator.
        String targetDir = FileUtils.getTmpPath();

        ZipInputStream zis = null;
        ZipEntry entry;
        try {
            BufferedOutputStream dest = null; // 缓冲输出流
            //zip 的文件输入流
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            //用zip的文件输入流初始化zip的数据流
            zis = new ZipInputStream(new BufferedInputStream(fis));
            // 循环读取文件内容
            // 遍历zip里的单个文件
            while ((entry = zis.getNextEntry()) != null) {
                try {
                    int count;
                    byte data[] = new byte[BUFFER];
                    //得到zip的这个文件名
                    strEntry = entry.getName();
                    //把当前文件dis一个本地文件
                    File entryFile = new File(targetDir + strEntry);
                    // 跳过解压到目标目录之外的条目
                    if (!entryFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // Names ending in "/" are directory entries and carry no content.
                    if(strEntry.endsWith("/")) {
                        entryFile.mkdirs();
                    }
                    else{
                        //得到当前文件的文件夹对象
                        File entryDir = new File(entryFile.getParent());
                        //如果不存在则创建这个文件夹
                        if (!entryDir.exists()) {
                            entryDir.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(entryFile);
                        dest = new BufferedOutputStream(fos, BUFFER);
                        // Here -1 marks the end of the current entry, not of the whole archive.
                        while ((count = zis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }
                        // 关闭流
                        dest.flush();
                        dest.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (dest != null) {
                        dest.close();
                    }
                    // Rethrown so that one bad entry aborts the whole extraction and reaches the
                    // outer handler.
                    throw ex;
                }
            }
            zis.close();
            // The zip is deleted only after all entries extract, so a later start downloads it
            // again.
            file.delete();
            doDownLoadStateCallback(DownStep.DownStep_FinishUnZipFile,null);
            Log.d(TAG, "解压成功："  );
            // The copy runs with progress callbacks, and its final report sends the End step.
            copyTmpFolder(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            file.delete();
            doDownLoadErrorStateCallback(DownErrorCode.Error_UnZip,ex);
        }
    }

    /**
     * With isNeedCallback false, a null listener is passed, so this call sends no CopyUnZipFile or
     * End step to JS.
     */
    void copyTmpFolder(boolean isNeedCallback) {
        CopyFileInterface cb = null;
        if(isNeedCallback) {
            cb = new CopyFileInterface() {
                @Override
                public void callback(int totalCount, int curCount) {
                    Log.d(TAG,"总拷贝数量："+totalCount);
                    Log.d(TAG,"当前拷贝数量："+curCount);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("totalCount",totalCount);
                        obj.put("curCount",curCount);
                        doDownLoadStateCallback(DownStep.DownStep_CopyUnZipFile,obj);
                        // End is sent when the current count equals the total; for example, with
                        // totalCount 5, the callback with curCount 5 sends it.
                        if(totalCount == curCount) {
                            finishDownload();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        FileUtils.copyTmpToPreloadUrl(cb);
    }

    /**
     * Sends the End step with no fields besides "step".
     */
    void finishDownload() {
        doDownLoadStateCallback(DownStep.DownStep_End,null);
    }

    /**
     * Answers "getNativeInfo" by sending "setNativeInfo|" plus JSON holding nativeVersion,
     * resVersion and gameUrl from FileUtils. It runs on whichever thread delivered the message.
     */
    private void setNativeInfo_ToJs() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("nativeVersion",FileUtils.getNativeVersion());
            obj.put("resVersion",FileUtils.getResVersion());
            obj.put("gameUrl",FileUtils.getGameUrl());
            String objStr = obj.toString();
            String callStr = "setNativeInfo|" + objStr;
            nativeAndroid.callExternalInterface("callJS", callStr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also called from the download thread, so each report is posted to the UI thread before it
     * reaches "callJS". The step number is added to the caller's object; a chunk report, for
     * example, carries totalSize, curSize and step 3.
     */
    private void doDownLoadStateCallback(final DownStep step,final JSONObject obj) {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject obj2 = obj;
                    if(obj2 == null) {
                        obj2 = new JSONObject();
                    }
                    obj2.put("step",step.value);
                    String objStr = obj2.toString();
                    Log.d(TAG, objStr);
                    String callStr = "doDownLoadStateCallback|" + objStr;
                    nativeAndroid.callExternalInterface("callJS", callStr);
            }
            catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        activity.runOnUiThread(runnable);
    }

    /**
     * "reason" is the exception's localized message when one is given, otherwise the code's text;
     * "code" is the numeric value, sent with step -1. For example, a checksum failure sends reason
     * "Error_CheckZipMd5" with code 1.
     */
    private void doDownLoadErrorStateCallback(DownErrorCode errorCode,Exception e) {
        try {
            JSONObject obj = new JSONObject();
            if(e != null) {
                obj.put("reason",e.getLocalizedMessage());
            }
            else {
                obj.put("reason",errorCode.str);
            }
            obj.put("code",errorCode.value);
            doDownLoadStateCallback(DownStep.DownStep_Error, obj);
            String logstr = "下载失败回调code=" + errorCode.str;
            if(e != null) {
                logstr += "reason=" + e.getLocalizedMessage();
            }
            Log.d(TAG,logstr);
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    /**
     * Removes the handler before clearing nativeAndroid, because the removal goes through that
     * reference.
     */
    protected void dispose() {
        this.removeNativeInterfaces();
        this.nativeAndroid = null;
        this.activity = null;
    }

}
