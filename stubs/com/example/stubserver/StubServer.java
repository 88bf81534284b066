// Stand-in for the two web services the app calls: the cell-location lookup ("MMAP", POST
// /glm/mmap) and the public-IP lookup (GET /ip). Every other plain-HTTP request, including a
// proxy-style one with an absolute URI, gets 200 with an empty body. Listens on 127.0.0.1 only.
package com.example.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cell table is a CSV file read again on every lookup, one cell a line:
 * {@code mcc,mnc,lac,cid,lat,lon,accuracy} (degrees, metres); '#' lines and blank lines are skipped.
 * For CDMA the app sends SID as mnc, NID as lac and BID as cid; for LTE, TAC as lac and CI as cid.
 */
public class StubServer {
    /** Reply codes of the MMAP answer: 0 found, 1 cell not in the table, 2 request unreadable. */
    public static final int FOUND = 0;
    public static final int NOT_FOUND = 1;
    public static final int BAD_REQUEST = 2;

    private final File cellTable;
    private final HttpServer server;
    private final ExecutorService executor;

    public StubServer(File cellTable) throws IOException {
        this.cellTable = cellTable;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // HttpServer's dispatcher thread takes the daemon status of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if ("/glm/mmap".equals(path)) {
                exchange.getResponseHeaders().set("Content-Type", "application/binary");
                send(exchange, mmapReply(body));
            } else if ("/ip".equals(path) && "GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                String ip = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
                send(exchange, ip.getBytes(StandardCharsets.US_ASCII));
            } else {
                exchange.sendResponseHeaders(200, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] reply) throws IOException {
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Reads an MMAP request and builds the answer. Request, big-endian (DataOutputStream):
     * short 21, long 0, four UTF strings (country, device, version, platform), byte 27, int
     * sequence, int 0, int gps period, UTF "", int cid, int lac, int mnc, int mcc, int -1, int 0.
     * Answer: short 21, byte 27, int code; when the code is 0 also int latitude and int longitude
     * in millionths of a degree, int accuracy in metres, int 75, UTF "".
     */
    private byte[] mmapReply(byte[] request) throws IOException {
        int[] cell = readCell(request);
        int[] found = cell == null ? null : lookUp(cell[0], cell[1], cell[2], cell[3]);
        int code = cell == null ? BAD_REQUEST : found == null ? NOT_FOUND : FOUND;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(21);
        out.writeByte(27);
        out.writeInt(code);
        if (code == FOUND) {
            out.writeInt(found[0]);
            out.writeInt(found[1]);
            out.writeInt(found[2]);
            out.writeInt(75);
            out.writeUTF("");
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Returns {mcc, mnc, lac, cid} of an MMAP request, or null when it cannot be read. */
    private static int[] readCell(byte[] request) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            in.readShort();
            in.readLong();
            for (int i = 0; i < 4; i++) {
                in.readUTF();
            }
            in.readByte();
            in.readInt();
            in.readInt();
            in.readInt();
            in.readUTF();
            int cid = in.readInt();
            int lac = in.readInt();
            int mnc = in.readInt();
            int mcc = in.readInt();
            return new int[] {mcc, mnc, lac, cid};
        } catch (IOException e) {
            return null;
        }
    }

    /** Returns {latitude e6, longitude e6, accuracy m} of the first matching line, or null
     *  (also when there is no table file). */
    private int[] lookUp(int mcc, int mnc, int lac, int cid) throws IOException {
        if (!cellTable.isFile()) {
            return null;
        }
        for (String line : Files.readAllLines(cellTable.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            if (f.length < 7) {
                continue;
            }
            try {
                if (Integer.parseInt(f[0].trim()) == mcc && Integer.parseInt(f[1].trim()) == mnc
                        && Integer.parseInt(f[2].trim()) == lac
                        && Integer.parseInt(f[3].trim()) == cid) {
                    return new int[] {
                            (int) Math.round(Double.parseDouble(f[4].trim()) * 1e6),
                            (int) Math.round(Double.parseDouble(f[5].trim()) * 1e6),
                            (int) Math.round(Double.parseDouble(f[6].trim()))
                    };
                }
            } catch (NumberFormatException e) {
                // a malformed line matches nothing
            }
        }
        return null;
    }
}
