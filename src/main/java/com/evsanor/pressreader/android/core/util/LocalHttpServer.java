/*
 * Runs a small HTTP-style server on the loopback address. start binds the first free port and
 * saves it in port, then starts one thread that accepts connections one at a time. Each connection
 * goes to the subclass's handleConnection, and its socket is closed afterwards. close shuts the
 * server socket, which ends that thread.
 */
package com.evsanor.pressreader.android.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class LocalHttpServer {
    ServerSocket serverSocket;
    protected int port;

    public final void start() {
        if (serverSocket == null){
            int portNumber;
            int defaultPort = 10000;
            // Take the first free port from 10000 upwards
            for(portNumber = defaultPort; portNumber < 65535; portNumber++) {
                try {
                    // If no port up to 65534 binds, serverSocket stays null and the thread started
                    // below exits at once.
                    serverSocket = new ServerSocket(portNumber, 0, InetAddress.getLoopbackAddress());
                    port = portNumber;
                    break;
                } catch (IOException e) {
                }
            }
            Runnable serverRunnable = new Runnable() {
                public void run() {
                    try {
                        // After close, accept throws, and the outer catch lets the thread end.
                        while (serverSocket != null && !serverSocket.isClosed()) {
                            Socket localSocket = serverSocket.accept();


                            try {
                                // Errors from a single connection are swallowed so the accept loop
                                // keeps going.
                                handleConnection(localSocket);
                            } catch (Throwable t) {
                                // ignore
                            } finally {
                                try {
                                    localSocket.close();
                                } catch (Throwable t1) {
                                    // ignore
                                }
                            }
                        }
                    } catch (Throwable e) {
                        //stopped
                    }
                }
            };
            new Thread(serverRunnable).start();
        }
    }

    public void close() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {

            }
            serverSocket = null;
        }
    }

    protected abstract void handleConnection(Socket socket);

    public static Hashtable<String, String> parseQueryParams(String url){
        Hashtable<String, String> result = new Hashtable<String, String>();
        // Everything after the first '?' is parsed; with no '?', indexOf returns -1 and the whole
        // string is parsed. For example, "p?x=1&y=&z" gives x="1" and y="", while z is dropped for
        // lacking '='. A repeated key keeps its last value, and nothing is URL-decoded.
        String str = url.substring(url.indexOf("?")+1);
        for (String pair : str.split("&")){
            int index = pair.indexOf("=");
            if (index != -1){
                if (index == pair.length() -1){
                    result.put(pair.substring(0, index), "");
                } else {
                    result.put(pair.substring(0, index), pair.substring(index+1, pair.length()));
                }
            }
        }
        return result;
    }
}
