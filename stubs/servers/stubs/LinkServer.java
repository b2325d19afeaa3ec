package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's terminal link server (LinkService's "tcp.example":5051, not rebuilt):
 * accepts TCP connections on 127.0.0.1 and a free port, records the serial number that each
 * connection sends as its first line, and keeps count of the connections still open.
 * Point the app at it with System.setProperty("link.host.tcp.example", server.address()).
 */
public class LinkServer {

    /** The serial number of each connection, in the order they arrived. */
    public final List<String> serials = new CopyOnWriteArrayList<>();
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    private LinkServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "link-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static LinkServer start() throws IOException {
        return new LinkServer();
    }

    /** host:port as the app's link.host setting takes it. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** Connections that the app has not ended (or this server dropped). */
    public int openConnections() {
        return open.size();
    }

    /** Ends every connection from this side, as a server going down does. */
    public void dropAll() {
        for (Socket socket : open) {
            close(socket);
        }
    }

    public void stop() {
        close(server);
        dropAll();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                Thread serve = new Thread(() -> serve(socket), "link-server-conn");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the serial line, then holds the connection until the other side ends it. */
    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String serial = in.readLine();
            if (serial != null) {
                serials.add(serial);
                while (in.read() != -1) {
                    // the app sends nothing more
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            open.remove(socket);
            close(socket);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
