// Stand-in for the EU's VIES REST service: answers GET <prefix>/{countryCode}/vat/{number} from stubs/registry.txt.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class ViesStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int vat = Arrays.asList(parts).lastIndexOf("vat");
            boolean valid = vat > 0 && vat + 1 < parts.length
                    && Files.readAllLines(Path.of("stubs/registry.txt")).contains(parts[vat - 1] + parts[vat + 1]);
            System.out.println(exchange.getRequestURI() + " -> isValid " + valid);
            // The body holds only isValid, whereas the public VIES REST reply also carries fields
            // such as name and address.
            byte[] body = ("{\"isValid\":" + valid + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
