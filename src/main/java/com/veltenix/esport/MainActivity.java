/*
 * Hosts the native game runtime and restarts it on request. onCreate points FileUtils at the app's
 * files directory and assets. restartEgretNative then tears down any running runtime and
 * downloader, moves files staged in tmp into the preload URL folder, reloads version.json and
 * starts a new runtime on the resulting game URL. JavaScript reaches native code through four
 * named interfaces, one of which triggers the same restart. Pause, resume and the back key are
 * forwarded to the runtime, and onDestroy tears it down.
 */
package com.veltenix.esport;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private EgretNativeAndroid nativeAndroid;
    private AssetManager assetManager;
    private String fileDirectory;
    private final String TAG = "MainActivity";
    private String gameUrl = "";
    private DownHelper downLoader = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trailing '/' is needed because FileUtils appends folder names directly. The absolute
        // path also starts with '/', so FileUtils reads these files from disk rather than from the
        // assets.
        fileDirectory = getFilesDir().getAbsolutePath() + "/";
        assetManager = getAssets();
        FileUtils.init(fileDirectory, assetManager);
        restartEgretNative();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disposes the downloader before exiting the runtime and sets both to null, so a repeated call
     * does nothing.
     */
    private void destroyEgretNative()
    {
        if(downLoader != null)
        {
            downLoader.dispose();
            downLoader = null;
        }

        if(nativeAndroid != null)
        {
            nativeAndroid.exitGame();
            nativeAndroid = null;
        }
    }

    /**
     * The order of steps matters. Staged files are moved before the version is reloaded, so a
     * version.json that arrived in tmp sets the URL for this start. Interfaces are registered
     * before initialize. If the GL check or initialize fails, the method only shows a toast and
     * returns without setting the content view.
     */
    private void restartEgretNative()
    {
        destroyEgretNative();
        FileUtils.copyTmpToPreloadUrl(null);
        FileUtils.initLocalVersion();
        gameUrl = FileUtils.getGameUrl();

        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 1;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        // Points the runtime at the same preload folder that FileUtils searches.
        nativeAndroid.config.preloadPath = FileUtils.getPreloadPath();
        downLoader = new DownHelper(this.nativeAndroid, this);
        /**
         * * Set custom interface communication with the JavaScript.
         * */
        registerNativeInterfaces();

        if (!nativeAndroid.initialize(gameUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        this.setContentView(nativeAndroid.getRootFrameLayout());
    }

    /**
     * Registers the callbacks that the JavaScript side can call.
     */
    private void registerNativeInterfaces() {
        // Expects JSON with a "type" key. Only "restartEgretNative" triggers an action; any other
        // type is ignored, and invalid JSON is printed.
        nativeAndroid.setExternalInterface("callAppDelegateNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String info = "Native get message: " + message;
                Log.d(TAG, info);

                try {
                    JSONObject json = new JSONObject(message);
                    String type = json.getString("type");
                    if(type.equals("restartEgretNative"))
                    {
                        restartEgretNative();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Expects JSON with "ip" and "port". If "port" is missing or not an int, IP has already
        // been changed while PORT keeps its old value.
        nativeAndroid.setExternalInterface("setReportServerIP", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject json = new JSONObject(message);
                    GmErrorReporter.IP = json.getString("ip");
                    GmErrorReporter.PORT = json.getInt("port");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Replies through the "callJS" interface with "setUserIdentifier|" followed by the device
        // id, for example "setUserIdentifier|abc123".
        nativeAndroid.setExternalInterface("getUserIdentifier", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String objStr = DeviceUtils.getUniqueId(MainActivity.this);
                String callStr = "setUserIdentifier|" + objStr;
                nativeAndroid.callExternalInterface("callJS", callStr);
            }
        });

        // Passes the raw message on for reporting. Any exception from sending is logged rather
        // than rethrown.
        nativeAndroid.setExternalInterface("myJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String info = "Native get onJSError message--------->\n " + message;
                Log.e(TAG, info);
                try {
                    GmErrorReporter.GetInstance().SendError(message);

                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                } finally {
                    Log.v(TAG, "@@@@@@@@");
                }
            }
        });

    }

    /**
     * Exits the runtime and disposes the downloader when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyEgretNative();
        assetManager = null;
    }
}
