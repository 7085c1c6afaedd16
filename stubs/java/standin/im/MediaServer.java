// Stand-in for the IM media host (a server that cannot be had here), on loopback.
package standin.im;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST to /media/ stores the body and answers its media id ("@" and a name); a GET of /media/<name>
 * serves it back. url() is both the upload URL and the media domain.
 */
public final class MediaServer {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    private MediaServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/media/".length());
                byte[] answer;
                synchronized (mFiles) {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        InputStream in = exchange.getRequestBody();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            body.write(buf, 0, n);
                        }
                        name = "m" + (mFiles.size() + 1);
                        mFiles.put(name, body.toByteArray());
                        answer = ("@" + name).getBytes("UTF-8");
                    } else {
                        answer = mFiles.get(name);
                    }
                }
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(answer);
                    out.close();
                }
                exchange.close();
            }
        });
        mServer.start();
    }

    public static MediaServer start() throws IOException {
        return new MediaServer();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/media/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
