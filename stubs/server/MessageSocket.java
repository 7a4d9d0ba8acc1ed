/*
 * The local server replacement's message socket: a minimal WebSocket server (RFC 6455, JDK only, text frames) on
 * 127.0.0.1. Each connection logs in with its uid and session; the server then pushes JSON texts to the accounts it
 * names. A client's text is a form-encoded line ("action=...&..."), handed to the listener.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts loopback connections on a port the system picks, and serves each one on its own daemon
 * thread. For each connection it answers the HTTP upgrade handshake, then reads frames, unmasks
 * them, answers close and ping frames, and parses text frames as form parameters. A login text
 * files the socket under the uid the listener returns, in the online map that every thread shares
 * and that is guarded by locking on it; later texts reach the listener only while that uid is
 * positive. push copies an account's socket list under that lock and closes any socket whose write
 * fails. send locks on the socket, so concurrent pushes never interleave their frames. open must
 * run before url.
 */
final class MessageSocket {
    /** A text from a connection; uid is 0 until the connection has logged in. */
    interface Listener {
        /** Answers a login with the uid it proves, or 0. */
        int login(Map<String, String> params);

        void text(int uid, Map<String, String> params);
    }

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final Listener listener;
    private final Map<Integer, List<Socket>> online = new HashMap<>();
    private ServerSocket server;

    MessageSocket(Listener listener) {
        this.listener = listener;
    }

    void open() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "message-socket");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "message-socket-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (online) {
            for (List<Socket> sockets : online.values()) {
                for (Socket s : sockets) closeQuietly(s);
            }
            online.clear();
        }
    }

    String url() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/";
    }

    boolean isOnline(int uid) {
        synchronized (online) {
            return online.containsKey(uid);
        }
    }

    /** Sends the text to every connection of the account. */
    void push(int uid, String text) {
        List<Socket> sockets;
        synchronized (online) {
            sockets = new ArrayList<>(online.getOrDefault(uid, List.of()));
        }
        for (Socket s : sockets) {
            try {
                send(s, 0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                closeQuietly(s);
            }
        }
    }

    private void serve(Socket socket) {
        int uid = 0;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (!handshake(in, socket.getOutputStream())) {
                return;
            }
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 0x8) {
                    send(socket, 0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    send(socket, 0xA, payload);
                } else if (opcode == 0x1) {
                    Map<String, String> params = new HashMap<>();
                    LocalServer.parseForm(new String(payload, StandardCharsets.UTF_8), params);
                    if ("login".equals(params.get("action"))) {
                        uid = listener.login(params);
                        if (uid > 0) {
                            synchronized (online) {
                                online.computeIfAbsent(uid, k -> new ArrayList<>()).add(socket);
                            }
                        }
                    } else if (uid > 0) {
                        listener.text(uid, params);
                    }
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            synchronized (online) {
                List<Socket> sockets = online.get(uid);
                if (sockets != null) {
                    sockets.remove(socket);
                    if (sockets.isEmpty()) online.remove(uid);
                }
            }
            closeQuietly(socket);
        }
    }

    /** Reads the upgrade request and answers 101 with the key's accept value. */
    private static boolean handshake(InputStream in, OutputStream out) throws IOException {
        String key = null;
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                key = line.substring(colon + 1).trim();
            }
        }
        if (key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return false;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    /** One unmasked, unfragmented frame (a server's frames are not masked). */
    private static void send(Socket socket, int opcode, byte[] payload) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
