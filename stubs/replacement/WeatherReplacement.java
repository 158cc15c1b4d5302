// Stand-in for the three weather servers the weather job asks, which can't be reached here:
// OpenWeatherMap's current weather (api.openweathermap.org, JSON), Yahoo's YQL weather.forecast
// (query.yahooapis.com, JSON, asked over https) and YR.no's locationforecast 1.9 (api.yr.no, XML).
// install() has LocalServers send those hosts here. Each answer is computed for the place in
// places.csv nearest to the requested coordinates, in the shape WeatherServiceStart reads: the
// temperature in each form's unit (Kelvin for OpenWeather asked without units, the unit Yahoo
// reports, Celsius for YR), the condition in each one's words, the sun times as each gives them
// (OpenWeather: seconds since the epoch; Yahoo: "h:mm am"). A place's clock times are read in the
// JVM's default zone, the phone's, as the phone is at the place. With failing set, every request
// is answered with HTTP 500; with yrMeta cleared, YR's document has no meta element.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WeatherReplacement implements HttpHandler {
    /** When set, every request is answered with HTTP 500. */
    public static volatile boolean failing;
    /** The temperature unit Yahoo reports: "F", its default, or "C". */
    public static volatile String yahooUnit = "F";
    /** Whether YR's document has its meta element: without it the root has three children. */
    public static volatile boolean yrMeta = true;
    /** Each request served: the host, then the path and query. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Per condition: OpenWeather's main, description and icon; Yahoo's text by day and by night; YR's symbol. */
    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        WORDS.put("clear", new String[]{"Clear", "clear sky", "01", "Sunny", "Clear", "1", "Sun"});
        WORDS.put("clouds", new String[]{"Clouds", "overcast clouds", "04", "Cloudy", "Cloudy", "4", "Cloud"});
        WORDS.put("rain", new String[]{"Rain", "light rain", "10", "Light Rain", "Light Rain", "9", "Rain"});
        WORDS.put("snow", new String[]{"Snow", "light snow", "13", "Snow", "Snow", "13", "Snow"});
    }

    private static final class Place {
        String name;
        double lat;
        double lon;
        double celsius;
        String[] words;
        ZonedDateTime sunrise;
        ZonedDateTime sunset;
        boolean day;
    }

    private static final List<String[]> PLACES = load();

    /** Serves the three hosts from now on, answering normally in Fahrenheit for Yahoo. */
    public static void install() {
        failing = false;
        yahooUnit = "F";
        yrMeta = true;
        requests.clear();
        WeatherReplacement handler = new WeatherReplacement();
        LocalServers.serve("api.openweathermap.org", handler);
        LocalServers.serve("query.yahooapis.com", handler);
        LocalServers.serve("api.yr.no", handler);
    }

    private static List<String[]> load() {
        List<String[]> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherReplacement.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    places.add(line.split(","));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return places;
    }

    /** The place nearest to the coordinates, with today's sun times in the default zone. */
    private static Place nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] row : PLACES) {
            double dLat = Double.parseDouble(row[1]) - lat;
            double dLon = (Double.parseDouble(row[2]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = row;
            }
        }
        Place place = new Place();
        place.name = best[0];
        place.lat = Double.parseDouble(best[1]);
        place.lon = Double.parseDouble(best[2]);
        place.celsius = Double.parseDouble(best[3]);
        place.words = WORDS.get(best[4]);
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        place.sunrise = LocalDate.now(zone).atTime(LocalTime.parse(best[5])).atZone(zone);
        place.sunset = LocalDate.now(zone).atTime(LocalTime.parse(best[6])).atZone(zone);
        place.day = !now.isBefore(place.sunrise) && now.isBefore(place.sunset);
        return place;
    }

    /** The query's parameters, split on '&' and ';' (YR's form) and decoded. */
    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("[&;]")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("X-Original-Host");
        requests.add(host + exchange.getRequestURI());
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body = "";
        try {
            Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
            if (failing) {
                status = 500;
            } else if ("api.openweathermap.org".equals(host)) {
                body = openWeather(nearest(Double.parseDouble(parameters.get("lat")), Double.parseDouble(parameters.get("lon"))));
            } else if ("query.yahooapis.com".equals(host)) {
                // The coordinates are the text of the placefinder: text='<lat>, <lon>'.
                String q = parameters.get("q");
                String[] text = q.substring(q.indexOf("text='") + 6, q.indexOf('\'', q.indexOf("text='") + 6)).split(",");
                body = yahoo(nearest(Double.parseDouble(text[0].trim()), Double.parseDouble(text[1].trim())));
            } else {
                type = "application/xml; charset=utf-8";
                body = yr(nearest(Double.parseDouble(parameters.get("lat")), Double.parseDouble(parameters.get("lon"))));
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String openWeather(Place p) {
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
                        + "\"weather\":[{\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}],"
                        + "\"base\":\"stations\",\"main\":{\"temp\":%.2f,\"pressure\":1013,\"humidity\":60},"
                        + "\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                p.lon, p.lat, p.words[0], p.words[1], p.words[2], p.day ? "d" : "n", p.celsius + 273.15,
                p.sunrise.toEpochSecond(), p.sunset.toEpochSecond(), p.name);
    }

    private static String yahoo(Place p) {
        String unit = yahooUnit;
        long temp = Math.round("C".equals(unit) ? p.celsius : p.celsius * 9 / 5 + 32);
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        return String.format(Locale.ROOT, "{\"query\":{\"count\":1,\"lang\":\"en-US\",\"results\":{\"channel\":{"
                        + "\"units\":{\"distance\":\"mi\",\"pressure\":\"in\",\"speed\":\"mph\",\"temperature\":\"%s\"},"
                        + "\"location\":{\"city\":\"%s\",\"country\":\"\",\"region\":\"\"},"
                        + "\"astronomy\":{\"sunrise\":\"%s\",\"sunset\":\"%s\"},"
                        + "\"item\":{\"lat\":\"%.4f\",\"long\":\"%.4f\",\"condition\":{\"code\":\"0\",\"temp\":\"%d\",\"text\":\"%s\"}}}}}}",
                unit, p.name, clock.format(p.sunrise).toLowerCase(Locale.US), clock.format(p.sunset).toLowerCase(Locale.US),
                p.lat, p.lon, temp, p.day ? p.words[3] : p.words[4]);
    }

    /** Indented as YR laid it out: the service's weather walk counts the text nodes. */
    private static String yr(Place p) {
        String from = ZonedDateTime.now(ZoneId.of("UTC")).withMinute(0).withSecond(0).withNano(0).format(DateTimeFormatter.ISO_INSTANT);
        String location = String.format(Locale.ROOT, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", p.lat, p.lon);
        return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<weatherdata created=\"%1$s\">\n"
                        + (yrMeta ? "   <meta>\n      <model name=\"replacement\" termin=\"%1$s\"/>\n   </meta>\n" : "")
                        + "   <product class=\"pointData\">\n"
                        + "      <time datatype=\"forecast\" from=\"%1$s\" to=\"%1$s\">\n"
                        + "         %2$s\n"
                        + "            <temperature id=\"TTT\" unit=\"celsius\" value=\"%3$.1f\"/>\n"
                        + "         </location>\n      </time>\n"
                        + "      <time datatype=\"forecast\" from=\"%1$s\" to=\"%1$s\">\n"
                        + "         %2$s\n"
                        + "            <precipitation unit=\"mm\" value=\"0.0\"/>\n"
                        + "            <symbol id=\"%4$s\" number=\"%5$s\"/>\n"
                        + "         </location>\n      </time>\n"
                        + "   </product>\n</weatherdata>\n",
                from, location, p.celsius, p.words[6], p.words[5]);
    }
}
