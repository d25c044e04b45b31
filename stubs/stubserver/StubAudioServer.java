// Stub audio server: a local stand-in for the remote audio host and the SHOUTcast server the app
// talks to, used by the README's run and by the tests. It listens on 127.0.0.1 only and serves
//   /files/<name>  a file of its folder (audio, and .m3u/.pls lists whose {base} becomes its own URL),
//   /live          an endless MP3 stream looping the folder's live.mp3, with icy headers,
//   /7.html        the SHOUTcast v1 status line of /live, computed from its real listeners.
// Run: java stubs/stubserver/StubAudioServer.java [folder] [port]  (defaults stubs/www and 8765,
// or the system property stub.port; port 0 picks a free one).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Serves folder files, a looping MP3 stream paced to its own bitrate, and a status line, all from
 * one loopback HttpServer whose handlers run on daemon threads. stop() ends each /live loop by
 * clearing running and interrupting its thread. serveLive changes the listener counts and
 * serveStatus reads them, both under listenerLock. getPort() reports the port actually bound only
 * after start(), which matters when port 0 was asked for.
 */
public class StubAudioServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FOLDER = "stubs/www";
    public static final String LIVE_FILE = "live.mp3";
    public static final String STREAM_NAME = "Stub Disco Live";
    public static final int MAX_LISTENERS = 32;

    // Layer III bitrates in kbit/s by bitrate index, for MPEG-1 and for MPEG-2/2.5.
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final File folder;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    // Listener state of /live, guarded by its own lock (stop() holds this while the senders finish).
    private final Object listenerLock = new Object();
    private int currentListeners;
    private int peakListeners;
    private final Map<String, Integer> listenersByAddress = new HashMap<String, Integer>();

    public StubAudioServer(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-audio-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.createContext("/live", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveLive(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStatus(exchange);
            }
        });
        running = true;
        server.start();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        running = false;
        server.stop(0);
        // Interrupts the /live senders still pacing their stream, then waits for them to leave.
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        executor = null;
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendText(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        // Only plain files directly inside the folder.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        String type = contentType(name);
        byte[] body = Files.readAllBytes(file.toPath());
        if (type.equals("audio/x-mpegurl") || type.equals("audio/x-scpls")) {
            String text = new String(body, StandardCharsets.UTF_8).replace("{base}", getBaseUrl());
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        File file = new File(folder, LIVE_FILE);
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        int bitrate = mp3Bitrate(audio);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listenerLock) {
            if (currentListeners >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listenersByAddress.get(address);
            listenersByAddress.put(address, count == null ? 1 : count + 1);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // Sends an ordinary HTTP 200 and never adds icy-metaint, whatever Icy-MetaData header
            // the client sends, so no in-band song titles reach a player; a SHOUTcast v1 server
            // interleaves such metadata when a client asks for it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Sent at the stream's bitrate, starting one second ahead so a player can fill its buffer.
            long bytesPerSecond = bitrate * 1000L / 8;
            long startTime = System.currentTimeMillis() - 1000;
            long sent = 0;
            int position = 0;
            int chunk = (int) Math.max(1, bytesPerSecond / 10);
            while (running) {
                int length = Math.min(chunk, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                sent += length;
                position = (position + length) % audio.length;
                long due = startTime + sent * 1000 / bytesPerSecond;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException e) {
            // The listener went away.
        } catch (InterruptedException e) {
            // The server is stopping.
        } finally {
            synchronized (listenerLock) {
                currentListeners--;
                int count = listenersByAddress.get(address) - 1;
                if (count > 0) {
                    listenersByAddress.put(address, count);
                } else {
                    listenersByAddress.remove(address);
                }
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File file = new File(folder, LIVE_FILE);
        // The stream counts as up whenever live.mp3 exists, rather than when a source is connected
        // as on SHOUTcast.
        boolean up = file.isFile();
        int bitrate = up ? mp3Bitrate(Files.readAllBytes(file.toPath())) : 0;
        // The song title field is always the file name without its extension, never the title of
        // what is playing.
        String title = LIVE_FILE.substring(0, LIVE_FILE.lastIndexOf('.'));
        String line;
        synchronized (listenerLock) {
            line = currentListeners + "," + (up ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + bitrate + "," + title;
        }
        sendText(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    // Bitrate in kbit/s of the first MPEG audio Layer III frame, after an ID3v2 tag if there is one.
    static int mp3Bitrate(byte[] data) {
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                int version = (data[i + 1] >> 3) & 0x03;
                int layer = (data[i + 1] >> 1) & 0x03;
                int index = (data[i + 2] >> 4) & 0x0f;
                if (layer == 1 && version != 1 && index > 0 && index < 15) {
                    return version == 3 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
                }
            }
        }
        return 0;
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    // Arguments in any order: a number is the port, anything else the folder.
    public static void main(String[] args) throws IOException {
        String folder = DEFAULT_FOLDER;
        int port = Integer.getInteger("stub.port", DEFAULT_PORT);
        for (String arg : args) {
            if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                folder = arg;
            }
        }
        StubAudioServer server = new StubAudioServer(new File(folder), port);
        server.start();
        System.out.println("Stub audio server on " + server.getBaseUrl() + " serving " + new File(folder).getAbsolutePath());
    }
}
