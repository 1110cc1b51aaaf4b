// Replaces the currency converter web service (free.currencyconverterapi.com) that
// business/Currency asks for a rate: GET /api/v6/convert?q=FROM_TO[,FROM_TO]&compact=ultra
// answers {"FROM_TO":rate}, each rate computed through the table below (units per US dollar).
// A pair with a code the table lacks is left out, so an unknown code gets {} as from the service.
package rateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RateServer
{
    static final Map<String, Double> PER_DOLLAR = Map.of("USD", 1.0, "EUR", 0.8, "GBP", 0.75, "CHF", 0.9, "JPY", 150.0, "THB", 36.0, "CAD", 1.25);

    /** Starts the service on 127.0.0.1 at the given port (0: any free one). */
    public static HttpServer start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v6/convert", exchange ->
        {
            StringBuilder json = new StringBuilder("{");
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&"))
            {
                if (!param.startsWith("q="))
                    continue;
                for (String pair : URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8).split(","))
                {
                    String[] codes = pair.split("_");
                    if (codes.length == 2 && PER_DOLLAR.containsKey(codes[0]) && PER_DOLLAR.containsKey(codes[1]))
                        json.append(json.length() > 1 ? "," : "").append('"').append(pair).append("\":").append(PER_DOLLAR.get(codes[1]) / PER_DOLLAR.get(codes[0]));
                }
            }
            byte[] body = json.append("}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Rate service on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
