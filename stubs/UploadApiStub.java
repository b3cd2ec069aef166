// Stand-in for the upload web API that the streaming job POSTs its results to; not the real service.
// Runs with the JDK alone: java stubs/UploadApiStub.java PORT
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpServer;

public class UploadApiStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/upload", exchange -> {
            System.out.println(exchange.getRequestMethod());
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                if (param.startsWith("result=")) {
                    System.out.println(URLDecoder.decode(param.substring("result=".length()), "UTF-8"));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
