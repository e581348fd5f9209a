// Stand-in for the measurement upload server (the address in the setting settings_key_upload_url),
// which can't be had here; not the real server. A small HTTP server on 127.0.0.1 that answers every
// POST with 200 and keeps each JSON body it receives, in order.
package app.cytelin.com.bluedanble.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UploadServer implements AutoCloseable {

    private final HttpServer server;
    private final List<String> bodies = new ArrayList<String>();
    private final List<String> contentTypes = new ArrayList<String>();

    /** Starts the server on a free port of 127.0.0.1. */
    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 405;
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = read(exchange.getRequestBody());
                    synchronized (bodies) {
                        bodies.add(body);
                        contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
                        bodies.notifyAll();
                    }
                    status = 200;
                }
                byte[] answer = (status == 200 ? "{\"ok\":true}" : "").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    /** The address to put into settings_key_upload_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    /** The JSON bodies received so far, in order of arrival. */
    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<String>(bodies);
        }
    }

    /** The Content-Type header of each body, in the same order. */
    public List<String> contentTypes() {
        synchronized (bodies) {
            return new ArrayList<String>(contentTypes);
        }
    }

    /** Waits until at least count bodies have arrived or the time is up; returns the bodies. */
    public List<String> awaitBodies(int count, long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (bodies) {
            long left;
            while (bodies.size() < count && (left = end - System.nanoTime()) > 0) {
                TimeUnit.NANOSECONDS.timedWait(bodies, left);
            }
            return new ArrayList<String>(bodies);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the server alone: prints its address and then each body as it arrives. */
    public static void main(String[] args) throws Exception {
        UploadServer server = new UploadServer();
        System.out.println(server.url());
        int shown = 0;
        while (true) {
            List<String> received = server.awaitBodies(shown + 1, 1, TimeUnit.HOURS);
            for (; shown < received.size(); shown++) {
                System.out.println(received.get(shown));
            }
        }
    }
}
