/*
 * Stand-in (stubs/) for the game's results server, which is not rebuilt here: it listens on
 * 127.0.0.1, prints the fields of each upload and answers success. Not part of the game jar.
 * Start: java stubs/UploadServer.java [PORT]   (8765 by default, as the JAD's Upload-URL says)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpServer;

public class UploadServer {

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      StringBuilder fields = new StringBuilder("upload:");
      for (String pair : (query == null ? "" : query).split("&")) {
        fields.append(' ').append(URLDecoder.decode(pair, "UTF-8"));
      }
      System.out.println(fields);
      System.out.flush();
      byte[] body = "OK".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("listening on 127.0.0.1:" + port);
  }
}
