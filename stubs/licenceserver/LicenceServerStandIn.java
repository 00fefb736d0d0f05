// Stand-in for the licence (product-key activation) server, which is outside this project.
// It answers every activation with a refusal: no key is ever valid here.
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServerStandIn {
    private final HttpServer server;

    /**
     * Listens on this machine at a free port; getUrl() is the address for the
     * "activation_server_url" setting.
     */
    public LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/activate", exchange -> {
            byte[] body = "{\"msgCode\":\"product_key_not_found\",\"message\":\"Product key not found\"}"
                    .getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new LicenceServerStandIn().getUrl());
    }
}
