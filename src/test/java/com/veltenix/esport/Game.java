package com.veltenix.esport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The host and the game's script side: launches MainActivity as Android would and calls the app's interfaces. */
class Game {
    final ActivityController<MainActivity> controller;

    /** A fresh app process on a device with OpenGL ES 2.0; files already written to the files folder stay. */
    Game() {
        ReflectionHelpers.setStaticField(FileUtils.class, "s_index", "index.html");
        ReflectionHelpers.setStaticField(FileUtils.class, "s_res_version", "1.0");
        ConfigurationInfo glEs2 = new ConfigurationInfo();
        glEs2.reqGlEsVersion = 0x20000;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(glEs2);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    EgretNativeAndroid engine() {
        return engine(controller.get());
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    /** Calls the interface as the game's script would and returns what the app answers; a download is awaited to its end. */
    List<String> call(String name, String message) throws InterruptedException {
        EgretNativeAndroid engine = engine();
        int from = engine.sent.size();
        engine.interfaces.get(name).callback(message);
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> answers = new ArrayList<>(engine.sent.subList(from, engine.sent.size()));
            if (!message.contains("startDownloadZip") || ended(answers) || System.currentTimeMillis() > deadline) {
                return answers;
            }
            Thread.sleep(10);
        }
    }

    /** A port on this machine where nothing listens. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean ended(List<String> sent) {
        String last = sent.isEmpty() ? "" : sent.get(sent.size() - 1);
        return last.endsWith("\"step\":9}") || last.endsWith("\"step\":-1}");
    }
}
