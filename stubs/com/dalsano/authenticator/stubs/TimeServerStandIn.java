/*
 * Serves one connection at a time on a daemon thread. Every request gets an empty body and a Date
 * header set from the JVM clock plus clockOffsetMillis, with 200 only for GET /time.jsp.
 */
package com.dalsano.authenticator.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the time server: an HTTP server on the loopback interface that answers
 * {@code GET /time.jsp} with its clock in the Date header, the current time moved by the amount
 * given to it. A plain socket, since the JDK's HTTP server writes a Date header of its own.
 */
public final class TimeServerStandIn implements Closeable {

    private final ServerSocket serverSocket;

    private final long clockOffsetMillis;

    public TimeServerStandIn(long clockOffsetMillis) throws IOException {
        this.clockOffsetMillis = clockOffsetMillis;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "time-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The base URL to store in the app's "time_server_url" preference.
     */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = reader.readLine();
                // The request's headers end at the first empty line.
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                }
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                String status = requestLine != null && requestLine.startsWith("GET /time.jsp ")
                        ? "200 OK" : "404 Not Found";
                String response = "HTTP/1.1 " + status + "\r\n"
                        + "Date: " + format.format(new Date(System.currentTimeMillis() + clockOffsetMillis)) + "\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                // Closed, or the client went away: the loop condition decides.
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
