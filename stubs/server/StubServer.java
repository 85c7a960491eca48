/*
 * Stand-in for the update, image and chapter servers that the app calls, which can't be had here.
 * It serves the files of one folder by path, whatever the host: the app reaches it as its HTTP
 * proxy (http.proxyHost/http.proxyPort), so request lines carry absolute URLs. A Range request
 * gets 206 and the rest of the file, a missing file 404.
 *
 * Start: java stubs/server/StubServer.java FOLDER PORT
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StubServer implements Runnable {
    private final File root;
    private final ServerSocket serverSocket;
    /** Each request line, followed by its Range header when it has one. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StubServer(File root, int port) throws IOException {
        this.root = root;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "stub-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed
            }
            try {
                answer(socket);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        String range = null;
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            if (line.toLowerCase().startsWith("range:")) {
                range = line.substring(6).trim();
            }
        }
        requests.add(range == null ? requestLine : requestLine + " " + range);

        // The method is ignored, so a HEAD request also gets the file body in this stub, unlike a
        // real HTTP server.
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "/";
        int schemeEnd = path.indexOf("://");
        if (schemeEnd >= 0) {
            int slash = path.indexOf('/', schemeEnd + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        File file = new File(root, URLDecoder.decode(path, "UTF-8"));

        OutputStream out = socket.getOutputStream();
        if (!file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            out.flush();
            return;
        }
        long length = file.length();
        long offset = 0;
        // Only an open-ended bytes=N- range moves the offset. Any other Range, such as bytes=0-99,
        // still gets 206 with the whole file from byte 0 in this stub, whereas a real server would
        // send just that span.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            offset = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), length);
        }
        StringBuilder head = new StringBuilder();
        if (range == null) {
            head.append("HTTP/1.1 200 OK\r\n");
        } else {
            head.append("HTTP/1.1 206 Partial Content\r\n");
            head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
        }
        head.append("Content-Length: ").append(length - offset).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("US-ASCII"));
        FileInputStream fileIn = new FileInputStream(file);
        try {
            fileIn.skip(offset);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fileIn.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            fileIn.close();
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
