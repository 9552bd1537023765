import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, which is not rebuilt here. It takes each score that
 * ScoreService posts to /score, prints it on one line and answers OK.
 * Start it with: java stubs/server/ScoreServer.java [port]   (port 8080 unless given)
 */
public class ScoreServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                body.write(buf, 0, n);
            }
            System.out.println("Score received: " + body.toString("UTF-8").trim().replace('\n', ' '));
            byte[] ok = "OK".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, ok.length);
            OutputStream out = exchange.getResponseBody();
            out.write(ok);
            out.close();
        });
        server.start();
        System.out.println("Score server listening on http://localhost:" + port + "/score");
    }
}
