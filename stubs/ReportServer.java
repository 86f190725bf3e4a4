// Stand-in for the game's error report server (the real one can't be had here).
// Listens on 127.0.0.1 at the given port and prints each report that GmErrorReporter sends:
//   java stubs/ReportServer.java 9000
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("report server listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    String report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println("report from " + client.getInetAddress().getHostAddress() + ": " + report);
                }
            }
        }
    }
}
