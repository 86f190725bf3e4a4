/*
 * Static helpers that resolve, create, list, read and move the game's files, split between bundled
 * assets and the app's writable directory. init stores the writable directory and the
 * AssetManager, then creates the preload, zip, tmp and preload URL folders, so it must run before
 * any other call. A path that starts with '/' is read from the filesystem and any other path from
 * the assets. Lookups try the preload URL folder, then the preload folder, then the bundled
 * "game/" assets, and the version.json found that way sets the index page and resource version
 * that make up the game URL. Files staged in tmp can be moved into the preload URL folder, with
 * version.json moved last.
 */
package com.veltenix.esport;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONObject;

public class FileUtils
{
    /**
     * Base writable directory with a trailing slash. It stays null until init, and every writable
     * path is built by appending to it.
     */
    static private String sFileDirectory = null;
    /**
     * Used to open every path that does not begin with '/'.
     */
    static private AssetManager sAssetManager = null;

    /**
     * Subfolder names under the writable directory. Each ends in '/', so createFolder keeps the
     * whole path as a directory.
     */
    static private String __DIR_PRELOAD__ ="preload/";
    static private String __DIR_ZIP__ ="zip/";
    static private String __DIR_TMP__ = "tmp/";
    /**
     * Base that reloadLocalVersion puts in front of the index page to form the game URL.
     */
    static private String s_url_prefix = "http://203.0.113.10:31006/";
    /**
     * Folder name appended under the preload folder to form the preload URL folder, which is
     * searched first for every file.
     */
    static private String s_url_path = "http/203.0.113.10#0A31006/";
    /**
     * Game URL. It is empty until reloadLocalVersion runs.
     */
    static private String s_url = "";
    /**
     * Index page name, replaced by the "index" key of version.json.
     */
    static private String s_index = "index.html";

    /**
     * Native version. getClientVersion joins it with the resource version.
     */
    static private String s_native_version = "0.2.0";
    /**
     * Resource version, replaced by the "version" key of version.json.
     */
    static private String s_res_version = "1.0";
    /**
     * Name of the version file. It is read on each reload and always queued last when a folder's
     * files are gathered.
     */
    static private String s_localVersionFile = "version.json";

    public FileUtils()
    {

    }

    /**
     * Must be called first. It sets both static fields before creating the download folders,
     * because those folder paths are built from the writable path.
     */
    static public void init(String s_filedir, AssetManager assetManager)
    {
        FileUtils.sFileDirectory = s_filedir;
        FileUtils.sAssetManager = assetManager;

        FileUtils.tryCreateDownloadFolder();
    }

    static public void initLocalVersion()
    {
        FileUtils.reloadLocalVersion();
    }

    /**
     * Resolves version.json through getFileFullPath, so a copy in the preload URL folder wins over
     * the preload folder and the bundled asset. When no file is found, the defaults stay and the
     * URL becomes the prefix plus "index.html". A missing key throws before s_url is rebuilt, so
     * the previous URL is kept; the exception is only printed.
     */
    static public void reloadLocalVersion()
    {
        try{
            JSONObject obj = FileUtils.getDataFromJsonFile(s_localVersionFile);
            if(obj != null) {
                s_index = obj.getString("index");
                s_res_version = obj.getString("version");
            }
            s_url = s_url_prefix + s_index;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    static public String getWritablePath()
    {
        return FileUtils.sFileDirectory;
    }

    /**
     * Plain concatenation, so s_path should not start with '/'. For a writable directory
     * ".../files/" and "preload/", the result is ".../files/preload/".
     */
    static public String getPathWithInWritable(String s_path)
    {
        String writablePath = FileUtils.getWritablePath();
        return  writablePath + s_path;
    }

    static public String getDefaultPath()
    {
        return "game/";
    }

    static public String getPathWithInDefaultPath(String s_path)
    {
        String defaultPath = FileUtils.getDefaultPath();
        return defaultPath + s_path;
    }

    /**
     * Returns the first candidate that exists, or null if none does. The order is the preload URL
     * folder, then the preload folder, then "game/" plus the name inside the assets. The first two
     * candidates are absolute filesystem paths and the last is an asset path, which is why
     * isFileExist and getData take different branches for them.
     */
    static public String getFileFullPath(String s_fileName)
    {
        String path = null;
        path = FileUtils.isFileExist(FileUtils.getFileWithInPreloadUrlPath(s_fileName));
        if(path != null)
        {
            return  path;
        }
        path = FileUtils.isFileExist(FileUtils.getFileWithInPreloadPath(s_fileName));
        if(path != null)
        {
            return  path;
        }
        path = FileUtils.isFileExist(FileUtils.getPathWithInDefaultPath(s_fileName));
        if(path != null)
        {
            return  path;
        }

        return  null;
    }

    static public String getFileWithInPreloadPath(String s_path)
    {
        String basePreloadPath = FileUtils.getPreloadPath();
        return basePreloadPath + s_path;
    }

    static public String getFileWithInPreloadUrlPath(String s_path)
    {
        String basePreloadUrlPath = FileUtils.getPreloadUrlPath();
        return basePreloadUrlPath + s_path;
    }

    static public String getPreloadPath()
    {
        return FileUtils.getPathWithInWritable(FileUtils.__DIR_PRELOAD__);
    }

    /**
     * Nests s_url_path under the preload folder rather than under the writable root.
     */
    static public String getPreloadUrlPath()
    {
        return FileUtils.getFileWithInPreloadPath(s_url_path);
    }

    static public String getZipPath()
    {
        return FileUtils.getPathWithInWritable(FileUtils.__DIR_ZIP__);
    }

    static public String getTmpPath()
    {
        return FileUtils.getPathWithInWritable(FileUtils.__DIR_TMP__);
    }

    /**
     * All four paths end in '/', so createFolder makes each one as a directory. mkdirs builds any
     * missing parents, so the nested preload URL folder does not depend on call order. Failures
     * are only printed.
     */
    static public void tryCreateDownloadFolder()
    {
        try {

            FileUtils.createFolder(FileUtils.getPreloadPath());
            FileUtils.createFolder(FileUtils.getZipPath());
            FileUtils.createFolder(FileUtils.getTmpPath());
            FileUtils.createFolder(FileUtils.getPreloadUrlPath());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public String getGameUrl()
    {
        return FileUtils.s_url;
    }

    static public String getClientVersion()
    {
        return FileUtils.s_native_version + FileUtils.s_res_version;
    }

    static public String getResVersion()
    {
        return FileUtils.s_res_version;
    }

    static public String getNativeVersion()
    {
        return FileUtils.s_native_version;
    }

    /**
     * Returns the part after the last '/'. For example, "a/b.png" gives "b.png", "a/b/" gives
     * null, and "b.png" with no slash is returned whole.
     */
    static public String getFileName(String s_path)
    {
        String strRet = s_path;
        int pos = strRet.lastIndexOf ("/");
        if(pos != -1)
        {
            if (pos == strRet.length() - 1)
            {
                strRet = null;
            }
            else
            {
                strRet = strRet.substring(pos+1, strRet.length());
            }
        }
        return strRet;
    }

    /**
     * Treats everything after the last '/' as a file name, drops it, then creates the remaining
     * directory chain. For example, ".../tmp/js/main.js" becomes ".../tmp/js/", and ".../zip/"
     * stays whole. A path with no '/' reduces to an empty string, so nothing is created.
     */
    static public void createFolder(String s_path)
    {
        try
        {
            String tmpPath = s_path;
            //去除文件名
            int pos = tmpPath.lastIndexOf ("/");
            if(pos != tmpPath.length() - 1)
            {
                tmpPath = tmpPath.substring(0, pos+1);
            }
            if(tmpPath.length() > 0)
            {
                File myPath = new File(tmpPath);
                myPath.mkdirs();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    static public void moveFile(String srcFilePath, String dstFilePath)
    {
    }

    /**
     * The result of delete is ignored, and File.delete does not remove a non-empty directory.
     */
    static public void removeFile(String s_file)
    {
        File file = new File(s_file);
        file.delete();
    }

    /**
     * Moves each file under srcPath to the same relative path under dstPath by renaming it. The
     * relative part is cut off using srcPath's length, so srcPath must match the start of the
     * files' absolute paths. With srcPath ".../tmp/", the file ".../tmp/js/a.js" goes to dstPath +
     * "js/a.js". A missing or non-directory srcPath moves nothing. When cb is not null it gets the
     * total and the running count after each file, for example 1 of 3, then 2 of 3, then 3 of 3.
     */
    static public void moveFolderContent(String srcPath, String dstPath, CopyFileInterface cb)
    {
        ArrayDeque<File> fileDq = FileUtils.getAllFileWithInPath(srcPath);
        if(fileDq != null)
        {
            int totalCount = fileDq.size();
            int curCount = 0;
            while(!fileDq.isEmpty())
            {
                File file = fileDq.pollFirst();
                String srcFilePath = file.getAbsolutePath();

                String fileSuffixPath = srcFilePath.substring(srcPath.length());
                String dstFilePath = dstPath + fileSuffixPath;
                File newFile = new File(dstFilePath);

                // An existing target is deleted first so the renamed file can take its place.
                if(newFile.exists())
                {
                    newFile.delete();
                }
                // createFolder strips the file name, so this creates only the target's parent
                // directories.
                FileUtils.createFolder(newFile.getAbsolutePath());
                file.renameTo(newFile);

                ++curCount;
                if(cb != null) cb.callback(totalCount, curCount);
            }
        }

    }

    /**
     * Follows the order from getAllFileWithInPath, so a version.json in tmp is moved after every
     * other file.
     */
    static public void copyTmpToPreloadUrl(CopyFileInterface cb)
    {
        String srcPath = FileUtils.getTmpPath();
        String dstPath = FileUtils.getPreloadUrlPath();
        FileUtils.moveFolderContent(srcPath, dstPath, cb);
    }

    /**
     * Walks the tree breadth first using a queue of directories and returns only regular files,
     * never the directories themselves. Each file goes to the front of the deque except files
     * named version.json, which go to the back, so taking from the front handles them last.
     * Returns null when the path is missing, is not a directory, or any step throws.
     */
    static public ArrayDeque<File> getAllFileWithInPath(String strPath)
    {
        ArrayDeque<File> fileQueue = null;
        try
        {
            File rootDir = new File(strPath);
            if(!rootDir.exists()) return null;
            if(!rootDir.isDirectory()) return null;

            fileQueue = new ArrayDeque<>();
            ArrayDeque<File> dirQueue = new ArrayDeque<>();
            dirQueue.add(rootDir);
            while (!dirQueue.isEmpty()) {
                File curDir = dirQueue.poll();
                File[] allEntry = curDir.listFiles();
                for(int i=0; i<allEntry.length; ++i)
                {
                    File entryFile = allEntry[i];
                    if(entryFile.isDirectory())
                    {
                        dirQueue.add(entryFile);
                    }
                    else
                    {
                        String fileName = entryFile.getName();
                        if(fileName.equals(FileUtils.s_localVersionFile))
                        {
                            //主配置文件放在最后
                            fileQueue.addLast(entryFile);
                        }
                        else
                        {
                            fileQueue.addFirst(entryFile);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            fileQueue = null;
        }

        return fileQueue;
    }

    /**
     * Returns the path itself when it exists and null otherwise. A path without a leading '/' is
     * checked by opening it from the assets and closing it at once; a missing asset gives null
     * silently, and other errors are printed. A path with a leading '/' is checked with
     * File.exists, which is also true for directories.
     */
    static public String isFileExist(String s_file)
    {
        String strPath = null;
        if(s_file.charAt(0) != '/')
        {
            try
            {
                InputStream is = null;
                is = FileUtils.sAssetManager.open(s_file);
                if(is != null)
                {
                    is.close();
                    strPath = s_file;
                }
            }
            catch (FileNotFoundException e)
            {
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            File file=new File(s_file);

            if(file.exists())
            {
                strPath = s_file;
            }
        }

        return strPath;
    }

    /**
     * Returns null when the file is not found in any location or its text is not a valid JSON
     * object.
     */
    static public JSONObject getDataFromJsonFile(String s_file)
    {
        JSONObject jsobj = null;
        String fullPath = FileUtils.getFileFullPath(s_file);
        if(fullPath != null)
        {
            try
            {
                String str = FileUtils.getData(fullPath);
                jsobj = new JSONObject(str);
            }
            catch (Exception e) {
                e.printStackTrace();
                jsobj = null;
            }
        }

        return jsobj;
    }

    /**
     * Reads the whole file as text in 1024-byte chunks. It reads from the assets when the path
     * lacks a leading '/' and from the filesystem otherwise. Returns null if opening or reading
     * fails.
     */
    static public String getData(String strFilePath)
    {
        String strRet = null;
        if(strFilePath.charAt(0) != '/')
        {
            try
            {
                InputStream is = FileUtils.sAssetManager.open(strFilePath);
                byte[] temp = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int len=0;
                while((len = is.read(temp))>0){
                    sb.append(new String(temp, 0, len));
                }
                is.close();
                strRet = sb.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                FileInputStream is = new FileInputStream(strFilePath);
                byte[] temp = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int len=0;
                while((len = is.read(temp))>0){
                    sb.append(new String(temp, 0, len));
                }
                is.close();
                strRet = sb.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return strRet;
    }



    /**
     * For asset paths, returns only the direct entry names from AssetManager.list. For filesystem
     * paths, walks the tree breadth first and adds every entry, file or directory, as an absolute
     * path, so a folder appears before its contents. Each entry is also logged. On an error the
     * exception is printed and whatever was collected so far is returned.
     */
    static  public ArrayList<String> listDirectoryEntry(String strPath)
    {
        ArrayList<String> allEntry = new ArrayList<>();
        if(strPath.charAt(0) != '/')
        {
            try {
                String[] names = FileUtils.sAssetManager.list(strPath);
                for(int i=0; i<names.length; ++i)
                {
                    allEntry.add(names[i]);
                    Log.d("listDirectoryEntry", names[i]);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                ArrayDeque<File> fileQueue = new ArrayDeque<File>();
                File curDir = new File(strPath);
                fileQueue.add(curDir);
                while (!fileQueue.isEmpty()) {
                    File curFile = fileQueue.poll();
                    if(curFile.isDirectory())
                    {
                        File[] allSubEntry = curFile.listFiles();
                        for (int i = 0; i < allSubEntry.length; ++i) {
                            File subFile = allSubEntry[i];
                            allEntry.add(subFile.getAbsolutePath());
                            Log.d("listDirectoryEntry", subFile.getAbsolutePath());
                            if(subFile.isDirectory())
                            {
                                fileQueue.add(subFile);
                            }
                        }
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allEntry;
    }

    /**
     * Lists the bare names directly under the bundled "game" assets folder, not full paths.
     */
    static public ArrayList<String> listAssetsDir()
    {
        String tmpDir = "game";
        ArrayList<String> allEntry = FileUtils.listDirectoryEntry(tmpDir);
        return allEntry;
    }

    /**
     * This and the following listers walk writable folders, so they return the absolute paths of
     * every nested entry.
     */
    static public ArrayList<String> listWriteDir()
    {
        String tmpDir = FileUtils.getWritablePath();
        ArrayList<String> allEntry = FileUtils.listDirectoryEntry(tmpDir);
        return allEntry;
    }

    static public ArrayList<String> listTmpDir()
    {
        String tmpDir = FileUtils.getTmpPath();
        ArrayList<String> allEntry = FileUtils.listDirectoryEntry(tmpDir);
        return allEntry;
    }

    static public ArrayList<String> listZipDir()
    {
        String tmpDir = FileUtils.getZipPath();
        ArrayList<String> allEntry = FileUtils.listDirectoryEntry(tmpDir);
        return allEntry;
    }

    static public ArrayList<String> listPreloadDir()
    {
        String tmpDir = FileUtils.getPreloadPath();
        ArrayList<String> allEntry = FileUtils.listDirectoryEntry(tmpDir);
        return allEntry;
    }

    static public ArrayList<String> listPreloadUrlDir()
    {
        String tmpDir = FileUtils.getPreloadUrlPath();
        ArrayList<String> allEntry = FileUtils.listDirectoryEntry(tmpDir);
        return allEntry;
    }

}
