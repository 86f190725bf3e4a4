/*
 * Checks the error report path from the script side. setReportServerIP points the reporter at a
 * local port, and myJSError's text must arrive there byte for byte. With nothing listening, the
 * app must go on answering.
 */
package com.veltenix.esport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GmErrorReporterTest {

    @Test
    public void scriptErrorReachesReportServer() throws Exception {
        // A loopback listener on a free port, with a backlog of one; its port is handed to the app
        // so the report connects here.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept() so that a report that never arrives fails the test instead of
            // hanging it.
            server.setSoTimeout(10000);
            Game game = new Game();
            game.call("setReportServerIP", "{\"ip\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}");
            game.call("myJSError", "TypeError: 技能 is undefined");
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                // readAllBytes returns only when the reporter closes its socket, so the whole
                // message is compared, non-ASCII text included.
                assertEquals("TypeError: 技能 is undefined", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void scriptErrorWithNothingListeningLeavesAppAnswering() throws Exception {
        Game game = new Game();
        game.call("setReportServerIP", "{\"ip\":\"127.0.0.1\",\"port\":" + Game.closedPort() + "}");
        game.call("myJSError", "ReferenceError: x is not defined");
        // A single getNativeInfo answer shows that the app still answers after the report's
        // connection failed on its own thread.
        assertEquals(1, game.call("callNative", "{\"type\":\"getNativeInfo\"}").size());
    }
}
