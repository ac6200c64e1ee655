package com.evsanor.pressreader.android.core.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Extends this class to run Http Server that serves locally stored images.
 */
public abstract class ImageHttpServer extends LocalHttpServer {

    /**
     * Only the first GET line is used and the headers after it are not read. "GET /img/a.jpg
     * HTTP/1.1" yields "/img/a.jpg". Without a version, the rest of the line is passed as is.
     * Query strings and the "/localeImages" prefix reach resolveFile unchanged.
     */
    @Override
    protected final void handleConnection(final Socket socket) {
        BufferedReader in = null;
        PrintWriter out = null;

        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            String line;
            File file = null;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("GET ")) {
                    int lastSpaceIndex = line.lastIndexOf(" ");
                    if (lastSpaceIndex > 4) {
                        String filePath = line.substring(4, lastSpaceIndex).trim();
                        file = resolveFile(filePath);
                    } else {
                        String filePath = line.substring(4);
                        file = resolveFile(filePath);
                    }
                    break;
                }
            }
            // A 404 is sent both when no GET line arrived and when resolveFile returned null.
            if (file == null) {
                out.write("HTTP/1.1 404\n\n");
                out.flush();
            } else {
                DataInputStream dis = null;
                out.write("HTTP/1.1 200 OK\n");
                // The type is always image/jpeg, whatever the file holds.
                out.write("Content-Type: image/jpeg\n");
                out.write("Cache-Control: public, no-transform\n");
                out.write("Content-Length: " + file.length() + "\n");
                out.write("\n");
                // The writer is flushed before the raw body is written, so the headers reach the
                // socket first.
                out.flush();
                byte[] buffer = new byte[10240];
                int readCount;

                try {
                    dis = new DataInputStream(new FileInputStream(file));
                    while ((readCount = dis.read(buffer)) > 0) {
                        socket.getOutputStream().write(buffer, 0, readCount);
                    }
                } finally {
                    FileUtils.closeQuietly(dis);
                    dis = null;
                }
                socket.getOutputStream().flush();
                out.write("\n");
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
            // The rethrown exception is caught by LocalHttpServer, which closes the socket.
            throw new RuntimeException(e1);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }
    public final String getBaseUrl() {
        // Uses the port chosen by start(); it is 0 before start() runs.
        return "http://localhost:" + port + "/localeImages";
    }

    /**
     * Returns a {@link File} to be served at the provided relative path.
     * Subclasses must provide the path resolution logic.
     *
     * @param relativePath A relative path that should point to the file being
     *        served as part of the server path space.
     * @return Underlying {@link File} or a {@code null}, where a {@code null}
     *         signifies a 404.
     */
    public abstract File resolveFile(String relativePath);
}
