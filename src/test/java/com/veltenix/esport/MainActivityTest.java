/*
 * Tests MainActivity's launch and script interfaces through the Game host. The tests cover folder
 * setup, the move of tmp files into the preload path, the version file choosing the start page,
 * and the GL ES 2.0 check. They also cover lifecycle forwarding to the engine, getNativeInfo
 * defaults and a user identifier that persists. file and write work under the app's files folder
 * and are shared with HotUpdateTest.
 */
package com.veltenix.esport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The prefix the app puts in front of the index page, as expected in engine.url and in
     * gameUrl.
     */
    static final String PREFIX = "http://203.0.113.10:31006/";
    /**
     * The folder under files where the game's files are expected to land; HotUpdateTest uses it
     * too.
     */
    static final String PRELOAD_URL = "preload/http/203.0.113.10#0A31006/";

    static File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    static void write(String path, String text) throws Exception {
        // Parent folders are made first, because FileWriter does not create them.
        file(path).getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file(path))) {
            out.write(text);
        }
    }

    @Test
    public void startMovesTmpAndInitializesEngineOnVersionUrl() throws Exception {
        write("preload/version.json", "{\"index\":\"old.html\",\"version\":\"0.9\"}");
        // Both preload and tmp hold a version.json; the engine URL must use the tmp one
        // (main.html), so the move has to happen before the version is read.
        write("tmp/version.json", "{\"index\":\"main.html\",\"version\":\"1.3\"}");
        write("tmp/js/main.js", "game();");
        Game game = new Game();
        EgretNativeAndroid engine = game.engine();

        for (String dir : new String[] {"preload", "zip", "tmp", PRELOAD_URL}) {
            assertTrue(dir, file(dir).isDirectory());
        }
        assertTrue(file(PRELOAD_URL + "version.json").exists());
        assertTrue(file(PRELOAD_URL + "js/main.js").exists());
        // The files are moved, not copied, so the tmp file must be gone.
        assertFalse(file("tmp/js/main.js").exists());
        assertEquals(PREFIX + "main.html", engine.url);
        // The preload path must end with a slash.
        assertEquals(file("preload").getAbsolutePath() + "/", engine.config.preloadPath);
        ViewGroup content = game.controller.get().findViewById(android.R.id.content);
        // The engine's root layout must be the first child of the activity's content view.
        assertSame(engine.getRootFrameLayout(), content.getChildAt(0));
    }

    @Test
    public void deviceWithoutGlEs2GetsToastAndNoGame() {
        // Built without Game, so the GL ES 2.0 configuration is never set, and only create() runs.
        // The check then fails: the activity must show a toast, never initialize the engine and
        // register no interfaces.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        EgretNativeAndroid engine = Game.engine(activity);
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertNull(engine.url);
        assertTrue(engine.interfaces.isEmpty());
    }

    @Test
    public void lifecycleReachesEngine() {
        Game game = new Game();
        EgretNativeAndroid engine = game.engine();
        game.controller.pause();
        assertTrue(engine.paused);
        game.controller.resume();
        assertFalse(engine.paused);
        // The back key must reach the engine's exitGame.
        game.controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(engine.exited);

        // Reset so that the check below shows destroy exits the engine on its own.
        engine.exited = false;
        game.controller.pause().stop().destroy();
        assertTrue(engine.exited);
        // On destroy, callNative must be unregistered, which happens when the interface is set to
        // null.
        assertFalse(engine.interfaces.containsKey("callNative"));
    }

    @Test
    public void getNativeInfoAnswersDefaultsWithoutVersionFile() throws Exception {
        List<String> answers = new Game().call("callNative", "{\"type\":\"getNativeInfo\"}");
        // With no version.json, resVersion and the index page come from the FileUtils defaults
        // that Game sets (1.0, index.html). Slashes in the URL appear escaped, as the JSON encoder
        // writes them.
        assertEquals(Arrays.asList("callJS: setNativeInfo|{\"nativeVersion\":\"0.2.0\",\"resVersion\":\"1.0\",\"gameUrl\":\""
                + PREFIX.replace("/", "\\/") + "index.html\"}"), answers);
    }

    @Test
    public void userIdentifierStaysAcrossCallsAndLaunches() throws Exception {
        Game game = new Game();
        List<String> first = game.call("getUserIdentifier", "");
        assertEquals(1, first.size());
        assertTrue(first.get(0).matches("callJS: setUserIdentifier\\|.+"));
        assertEquals(first, game.call("getUserIdentifier", ""));
        // A new Game is a fresh process on the same files, so an equal answer shows the identifier
        // is stored, not just held in memory.
        assertEquals(first, new Game().call("getUserIdentifier", ""));
    }
}
