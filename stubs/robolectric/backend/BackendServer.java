// Stand-in for the app's backend, which cannot be reached from here: a small HTTP server on this
// machine answering the paths FirmwareAPI and OneVueAPI declare, from the data in stubs/backend:
//   GET api/v1/firmware   the releases, built from the images in firmware/ (each image's first line
//                         is "XRFW <version> <architecture>[,<architecture>...]")
//   GET firmware/<file>   an image itself
//   GET api/v1/timezones  the zones listed in timezones.txt, offsets and DST rules computed from
//                         the Java time zone database
// Anything else answers 404. Start it in-process with BackendServer.start(port, dataFolder), or
// from the command line: java stubs/robolectric/backend/BackendServer.java [port] [dataFolder]
// (port 8089 and stubs/backend by default, the app's Development server).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public final class BackendServer {
    private final HttpServer server;
    private final Path data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on localhost; port 0 picks a free one. */
    public static BackendServer start(int port, Path data) throws IOException {
        return new BackendServer(port, data);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        BackendServer backend = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/backend"));
        System.out.println("Backend stand-in at " + backend.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The paths asked for so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = null;
        String type = "application/json";
        if (exchange.getRequestMethod().equals("GET")) {
            if (path.equals("/api/v1/firmware")) {
                body = firmwareList().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/v1/timezones")) {
                body = timeZones().getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/firmware/[A-Za-z0-9._-]+") && Files.isRegularFile(data.resolve(path.substring(1)))) {
                body = Files.readAllBytes(data.resolve(path.substring(1)));
                type = "application/octet-stream";
            }
        }
        if (body == null) {
            body = "{\"detail\":\"Not found.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String firmwareList() throws IOException {
        List<String> releases = new ArrayList<>();
        try (Stream<Path> images = Files.list(data.resolve("firmware"))) {
            for (Path image : (Iterable<Path>) images.sorted()::iterator) {
                String[] header = new String(Files.readAllBytes(image), StandardCharsets.UTF_8).split("\n", 2)[0].split(" ");
                if (header.length != 3 || !header[0].equals("XRFW")) {
                    continue;
                }
                List<String> architectures = new ArrayList<>();
                int id = 1;
                for (String code : header[2].split(",")) {
                    architectures.add("{\"id\":" + id++ + ",\"code\":" + quote(code) + "}");
                }
                releases.add("{\"version_number\":" + quote(header[1]) + ",\"firmware_image_url\":"
                        + quote("firmware/" + image.getFileName()) + ",\"chip_architectures\":["
                        + String.join(",", architectures) + "]}");
            }
        }
        return "[" + String.join(",", releases) + "]";
    }

    private String timeZones() throws IOException {
        List<String> zones = new ArrayList<>();
        int id = 1;
        for (String line : Files.readAllLines(data.resolve("timezones.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.trim().split(" ", 3);
            ZoneRules rules = ZoneId.of(words[1]).getRules();
            StringBuilder zone = new StringBuilder("{\"id\":" + id++ + ",\"name\":" + quote(words[2])
                    + ",\"tzinfo_id\":" + quote(words[1]) + ",\"timezone_index\":" + words[0]
                    + ",\"gmt_offset_seconds\":" + rules.getStandardOffset(Instant.now()).getTotalSeconds());
            boolean dst = !rules.getTransitionRules().isEmpty();
            zone.append(",\"has_dst\":").append(dst).append(",\"uses_dst\":").append(dst);
            for (ZoneOffsetTransitionRule rule : rules.getTransitionRules()) {
                ZoneOffsetTransition change = rule.createTransition(2026);
                String side = change.isGap() ? "start" : "end";
                int week = rule.getDayOfMonthIndicator() < 0 ? 5 : (rule.getDayOfMonthIndicator() - 1) / 7 + 1;
                String day = rule.getDayOfWeek().toString();
                zone.append(",\"dst_").append(side).append("_month\":").append(change.getDateTimeBefore().getMonthValue())
                        .append(",\"dst_").append(side).append("_month_week\":").append(week)
                        .append(",\"dst_").append(side).append("_week_day\":")
                        .append(quote(day.charAt(0) + day.substring(1).toLowerCase()))
                        .append(",\"dst_").append(side).append("_hour\":").append(change.getDateTimeBefore().getHour())
                        .append(",\"dst_").append(side).append("_change_amount_seconds\":")
                        .append(change.getDuration().getSeconds());
            }
            zones.add(zone.append("}").toString());
        }
        return "[" + String.join(",", zones) + "]";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
