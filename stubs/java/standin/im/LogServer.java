// Stand-in for the trace log upload host (a server that cannot be had here), on loopback.
package standin.im;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes POSTs to /log (the multipart body TraceLogger.uploadLog writes) and keeps each body as text.
 */
public final class LogServer {
    private final HttpServer mServer;
    private final List<String> mUploads = new ArrayList<String>();

    private LogServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                synchronized (mUploads) {
                    mUploads.add(body.toString("UTF-8"));
                }
                exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    public static LogServer start() throws IOException {
        return new LogServer();
    }

    /** The upload URL of this server. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/log";
    }

    public List<String> uploads() {
        synchronized (mUploads) {
            return new ArrayList<String>(mUploads);
        }
    }

    public void stop() {
        mServer.stop(0);
    }
}
