/*
 * Tests the hot update flow. A local HTTP server serves update files, and the script side calls
 * startDownloadZip. The state callbacks the app sends back are reduced to step numbers and
 * checked, together with the files that land in the preload folder. An update is built as a zip
 * followed by its MD5. The tests cover a fresh download, a zip already on disk, each error code,
 * and a restart that must load the updated index and version.
 */
package com.veltenix.esport;

import static com.veltenix.esport.MainActivityTest.PREFIX;
import static com.veltenix.esport.MainActivityTest.PRELOAD_URL;
import static com.veltenix.esport.MainActivityTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * Response bodies keyed by request path; a name served with a null body makes the handler
     * answer 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    /**
     * A three-file game whose version.json names index2.html and version 1.1, which the restart
     * test then expects as the engine URL and the resVersion.
     */
    static byte[] gameZip() throws Exception {
        String[] files = {"version.json", "{\"index\":\"index2.html\",\"version\":\"1.1\"}",
                "index2.html", "<html></html>", "js/main.js", "game();"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** An update as the server ships it: the zip followed by its 16-byte MD5. */
    static byte[] update(byte[] zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(zip);
        out.write(MessageDigest.getInstance("MD5").digest(zip));
        return out.toByteArray();
    }

    private String serve(String name, byte[] body) throws Exception {
        // The server is created on first use and then reused, so every file served in one test
        // shares one port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] data = served.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body; otherwise the exact body length is
                // declared.
                exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (data != null) out.write(data);
                }
            });
            server.start();
        }
        served.put("/" + name, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @After
    public void stopServer() {
        // Stops without delay so that each test frees its port; tests that serve nothing leave
        // server null.
        if (server != null) server.stop(0);
    }

    private static List<String> download(Game game, String url) throws Exception {
        return game.call("callNative", "{\"type\":\"startDownloadZip\",\"downUrl\":\"" + url + "\"}");
    }

    /** The step of each doDownLoadStateCallback; an error's code follows its step -1. */
    private static List<Integer> steps(List<String> answers) throws Exception {
        List<Integer> steps = new ArrayList<>();
        for (String answer : answers) {
            assertTrue(answer, answer.startsWith("callJS: doDownLoadStateCallback|"));
            // The JSON after the first '|' is parsed, so a state {"step":-1,"code":2} adds -1 and
            // then 2.
            JSONObject state = new JSONObject(answer.substring(answer.indexOf('|') + 1));
            steps.add(state.getInt("step"));
            if (state.has("code")) steps.add(state.getInt("code"));
        }
        return steps;
    }

    @Test
    public void downloadsAndAppliesUpdate() throws Exception {
        byte[] update = update(gameZip());
        List<String> answers = download(new Game(), serve("update.zip", update));
        List<Integer> steps = steps(answers);
        int n = steps.size();

        // Every entry before the last five must be a step-3 progress report.
        assertEquals(Collections.nCopies(n - 5, 3), steps.subList(0, n - 5));
        // The last progress report (index n - 6) must count the full body, MD5 included, as both
        // totalSize and curSize.
        assertTrue(answers.get(n - 6).contains("\"totalSize\":" + update.length + ",\"curSize\":" + update.length + ","));
        // Then comes step 7, one step 8 per zip entry (three files), and step 9 at the end.
        assertEquals(Arrays.asList(7, 8, 8, 8, 9), steps.subList(n - 5, n));
        // Index n - 2 is the third step 8, which must report all three entries done.
        assertTrue(answers.get(n - 2).contains("\"totalCount\":3,\"curCount\":3,"));
        assertEquals("game();", new String(Files.readAllBytes(file(PRELOAD_URL + "js/main.js").toPath())));
        assertTrue(file(PRELOAD_URL + "version.json").exists());
        // The downloaded zip must be removed once it is applied.
        assertFalse(file("zip/update.zip").exists());
    }

    @Test
    public void unzipsVerifiedZipAlreadyDownloaded() throws Exception {
        file("zip").mkdirs();
        Files.write(file("zip/update.zip").toPath(), update(gameZip()));
        // A closed port shows that the zip already in zip/update.zip is used: no step 3 arrives,
        // and the flow starts at step 7.
        List<String> answers = download(new Game(), "http://127.0.0.1:" + Game.closedPort() + "/update.zip");
        assertEquals(Arrays.asList(7, 8, 8, 8, 9), steps(answers));
        assertTrue(file(PRELOAD_URL + "index2.html").exists());
    }

    @Test
    public void reportsEachDownloadError() throws Exception {
        Game game = new Game();
        byte[] badMd5 = update(gameZip());
        // Raising the last byte changes only the trailing MD5 and leaves the zip intact; a 404
        // below must give the same code 1.
        badMd5[badMd5.length - 1]++;
        assertEquals(Arrays.asList(-1, 1), error(download(game, serve("bad.zip", badMd5))));
        assertEquals(Arrays.asList(-1, 1), error(download(game, serve("missing.zip", null))));
        // The zip is cut to 60 bytes but followed by the MD5 of those bytes, so the checksum
        // matches, and the expected code is 2 rather than 1.
        byte[] truncated = update(Arrays.copyOf(gameZip(), 60));
        assertEquals(Arrays.asList(-1, 2), error(download(game, serve("truncated.zip", truncated))));
        assertEquals(Arrays.asList(-1, 0), error(download(game, "http://127.0.0.1:" + Game.closedPort() + "/update.zip")));
    }

    /**
     * Keeps the final step -1 and its code, and drops any progress steps before them.
     */
    private static List<Integer> error(List<String> answers) throws Exception {
        List<Integer> steps = steps(answers);
        return steps.subList(steps.size() - 2, steps.size());
    }

    @Test
    public void restartRunsUpdatedGame() throws Exception {
        Game game = new Game();
        EgretNativeAndroid before = game.engine();
        download(game, serve("update.zip", update(gameZip())));
        game.call("callAppDelegateNative", "{\"type\":\"restartEgretNative\"}");

        // The restart must build a new engine and exit the old one. The new engine must load
        // index2.html and report 1.1 from the unzipped version.json.
        assertNotSame(before, game.engine());
        assertTrue(before.exited);
        assertEquals(PREFIX + "index2.html", game.engine().url);
        assertTrue(game.call("callNative", "{\"type\":\"getNativeInfo\"}").get(0).contains("\"resVersion\":\"1.1\""));
    }
}
