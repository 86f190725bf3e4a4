/*
 * Sends a script error as raw UTF-8 text over a new TCP connection to the host and port held in
 * the static IP and PORT fields, through one shared instance. Each report runs on its own thread,
 * so the caller never waits on the network.
 */
package com.veltenix.esport;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GmErrorReporter {
    static public String IP = null;
    static public int PORT = 0;

    static private final GmErrorReporter sInstance = new GmErrorReporter();

    static public GmErrorReporter GetInstance() {
        return sInstance;
    }

    public void SendError(final String message) {
        // The address is read now, so a report goes to the server that was set when it was raised,
        // even if IP or PORT change before the thread runs.
        final String ip = IP;
        final int port = PORT;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(ip, port)) {
                    OutputStream out = socket.getOutputStream();
                    out.write(message.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }
}
