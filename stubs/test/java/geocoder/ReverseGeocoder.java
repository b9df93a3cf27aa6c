// Stand-in for the maps web service's reverse geocoding (it can't be reached here): a small HTTP
// server on 127.0.0.1 that answers /maps/api/geocode/json?latlng=LAT,LNG with one result whose
// formatted address it computes from the coordinates (address(lat, lng)), or with no result for a
// place marked withoutAddress, as the service answers for the open sea.
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder implements AutoCloseable {
    private final HttpServer server;
    private final List<double[]> withoutAddress = new ArrayList<>();

    public ReverseGeocoder() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/geocode/json", this::answer);
        server.start();
    }

    /** The base URL to point the client at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Marks a place that has no address. */
    public void withoutAddress(double lat, double lng) {
        withoutAddress.add(new double[]{lat, lng});
    }

    /** The formatted address given for a place. */
    public static String address(double lat, double lng) {
        return String.format(Locale.ROOT, "%.4f°%s %.4f°%s", Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lng), lng < 0 ? "W" : "E");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = "{\"status\": \"INVALID_REQUEST\", \"results\": []}";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("latlng=")) {
                String[] latLng = URLDecoder.decode(pair.substring(7), "UTF-8").split(",");
                double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
                body = "{\"status\": \"OK\", \"results\": [{\"formatted_address\": \"" + address(lat, lng) + "\"}]}";
                for (double[] place : withoutAddress) {
                    if (Math.abs(place[0] - lat) < 1e-6 && Math.abs(place[1] - lng) < 1e-6) {
                        body = "{\"status\": \"ZERO_RESULTS\", \"results\": []}";
                    }
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
