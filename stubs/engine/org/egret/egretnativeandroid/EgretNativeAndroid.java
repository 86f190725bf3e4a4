// Stand-in for the game engine (the engine can't be had here and is not rebuilt).
// It renders and loads nothing: it keeps what the app hands it, so that the game's
// script side (the example run, the tests) can call the app's interfaces and read
// the messages that the app sends back.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    /** Interfaces the app registered, by name: what the game's script can call. */
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    /** Messages the app sent to the game's script, as "name: message". */
    public final List<String> sent = new ArrayList<>();
    public String url;
    public boolean paused;
    public boolean exited;

    private final Activity activity;
    private FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        this.url = url;
        rootFrameLayout = new FrameLayout(activity);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface iface) {
        if (iface == null) {
            interfaces.remove(name);
        } else {
            interfaces.put(name, iface);
        }
    }

    public void callExternalInterface(String name, String message) {
        Log.d("EgretNativeAndroid", name + ": " + message);
        sent.add(name + ": " + message);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void exitGame() {
        exited = true;
    }
}
