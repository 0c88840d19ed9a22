/*
 * Stand-in: a small Shoutcast-style radio server for tries and tests on this machine. The real
 * stations' servers are not known, so the station data names this one at http://localhost:18000.
 * It serves /stream (an endless live stream: a generated 440 Hz tone as 8 kHz 8-bit mono WAV,
 * paced in real time, ICY headers, no length), /listen.pls and /listen.m3u naming that stream,
 * /7.html with its stats (current listeners = open /stream connections, status 1, peak, max,
 * unique, bitrate, song title) and /files/<name>, a short WAV file for cache downloads.
 *
 * Start: java com.dorvavia.Disco.Radio.stub.RadioServer [port] (default 18000); in a test:
 * RadioServer server = RadioServer.start(18000); ... server.stop();
 */
package com.dorvavia.Disco.Radio.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer {
    public static final int DEFAULT_PORT = 18000;
    private static final int SAMPLE_RATE = 8000;
    /** 8 kHz, 8-bit mono: 64 kbps. */
    public static final int BITRATE = SAMPLE_RATE * 8 / 1000;

    private final ServerSocket serverSocket;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "RadioServer");
        thread.setDaemon(true);
        return thread;
    });
    /** The open /stream connections and their clients' addresses. */
    private final Map<Socket, InetAddress> listeners = new ConcurrentHashMap<>();
    private volatile int peakListeners;
    private volatile int maxListeners = 32;
    private volatile String songTitle = "Stand-in tone";
    private volatile boolean running = true;

    private RadioServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        threads.execute(this::acceptLoop);
    }

    /** Starts a server on localhost:port (0 picks a free port) and returns it. */
    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port);
    }

    /** Closes the server and every open connection. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : listeners.keySet()) {
            closeQuietly(socket);
        }
        threads.shutdownNow();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Beyond this many open streams a new listener is turned away (503). */
    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public int getCurrentListeners() {
        return listeners.size();
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                threads.execute(() -> serve(socket));
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // The headers are not needed.
            }
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            if (parts.length < 2) {
                return;
            }
            boolean head = "HEAD".equals(parts[0]);
            String path = parts[1].split("\\?", 2)[0];
            OutputStream out = socket.getOutputStream();
            String base = "http://localhost:" + getPort();
            if ("/stream".equals(path)) {
                stream(socket, out, head);
            } else if ("/listen.pls".equals(path)) {
                send(out, head, "200 OK", "audio/x-scpls", text("[playlist]\nNumberOfEntries=1\nFile1=" + base
                        + "/stream\nTitle1=" + songTitle + "\nLength1=-1\nVersion=2\n"));
            } else if ("/listen.m3u".equals(path)) {
                send(out, head, "200 OK", "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1," + songTitle + "\n" + base + "/stream\n"));
            } else if ("/7.html".equals(path)) {
                // The second field is always 1 and the bitrate always BITRATE here. A real stats
                // page in this format reports whether a source is connected and that source's own
                // bitrate.
                send(out, head, "200 OK", "text/html", text("<html><body>" + getCurrentListeners() + ",1," + peakListeners + ","
                        + maxListeners + "," + uniqueListeners() + "," + BITRATE + "," + escape(songTitle) + "</body></html>"));
            } else if (path.startsWith("/files/") && path.length() > "/files/".length()) {
                send(out, head, "200 OK", "audio/x-wav", wav(SAMPLE_RATE, false));
            } else {
                send(out, head, "404 Not Found", "text/html", text("<html><body>404 Not Found</body></html>"));
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            listeners.remove(socket);
            closeQuietly(socket);
        }
    }

    /** Sends the tone until the client or the server closes the connection. */
    private void stream(Socket socket, OutputStream out, boolean head) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                send(out, head, "503 Server Full", "text/html", text("<html><body>Server is full</body></html>"));
                return;
            }
            listeners.put(socket, socket.getInetAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        out.write(text("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: Stand-in radio\r\nicy-genre: Test\r\n"
                + "icy-pub: 0\r\nicy-br: " + BITRATE + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"));
        if (head) {
            return;
        }
        // A streaming WAV: the header claims the longest data chunk, then the tone never ends.
        byte[] chunk = wav(SAMPLE_RATE / 10, true);
        out.write(chunk, 0, 44);
        long sent = 0;
        long startNanos = System.nanoTime();
        try {
            while (running && !socket.isClosed()) {
                out.write(chunk, 44, chunk.length - 44);
                out.flush();
                sent += chunk.length - 44;
                long dueMillis = sent * 1000 / SAMPLE_RATE - (System.nanoTime() - startNanos) / 1000000;
                if (dueMillis > 0) {
                    Thread.sleep(dueMillis);
                }
            }
        } catch (InterruptedException | SocketException e) {
            // Stopped, or the listener left.
        }
    }

    private static void send(OutputStream out, boolean head, String status, String type, byte[] body) throws IOException {
        out.write(text("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n"));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * A WAV file of 8 kHz unsigned 8-bit mono: a 44-byte header, then samples of a 440 Hz tone.
     * The header of an endless stream gives the largest sizes.
     */
    static byte[] wav(int samples, boolean endless) {
        byte[] wav = new byte[44 + samples];
        long size = endless ? 0xFFFFFFFFL - 36 : samples;
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, size + 36);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16);
        putInt(wav, 20, 1 | 1 << 16);            // PCM, mono
        putInt(wav, 24, SAMPLE_RATE);
        putInt(wav, 28, SAMPLE_RATE);            // bytes per second
        putInt(wav, 32, 1 | 8 << 16);            // block align 1, 8 bits a sample
        putAscii(wav, 36, "data");
        putInt(wav, 40, size);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return wav;
    }

    private static void putAscii(byte[] bytes, int offset, String text) {
        System.arraycopy(text(text), 0, bytes, offset, text.length());
    }

    private static void putInt(byte[] bytes, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private int uniqueListeners() {
        return new HashSet<>(listeners.values()).size();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RadioServer server = start(port);
        System.out.println("Radio server on http://localhost:" + server.getPort()
                + " : /stream /listen.pls /listen.m3u /7.html /files/<name>");
        Thread.currentThread().join();
    }
}
