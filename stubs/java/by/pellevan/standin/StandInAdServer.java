// Stands in for the SDK's ad server, which can't be had here. It speaks the same commands over
// HTTP on 127.0.0.1 (hello, waterfall/batch_get, grant_gdpr/deny_gdpr, rtb/hello, rtb/notify,
// report/track) and computes every answer from the request and from what earlier requests
// stored; the apps, their networks, configs and waterfalls come from a JSON data file.
package by.pellevan.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInAdServer {

    private static final String DATA_RESOURCE = "/standin-ad-server.json";

    // The EU 27, the rest of the EEA (IS, LI, NO) and GB: the countries where consent is asked.
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    /** Ends a request with HTTP 400 and the message in the JSON body. */
    private static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private final HttpServer _server;
    private final JsonObject _apps;
    // All state below is guarded by _lock: requests run on the server's thread while tests read
    // the recorded requests from theirs.
    private final Object _lock = new Object();
    /**
     * Every body received is kept per command for the server's whole life, with no limit, so
     * getRequests can show tests exactly what the client sent.
     */
    private final Map<String, List<JsonObject>> _requests = new HashMap<>();
    // Player id -> {"gdprConsent", "gdprConsentTs"}.
    private final Map<String, JsonObject> _consents = new HashMap<>();
    // Player id -> network id (as a string) -> RTB token.
    private final Map<String, Map<String, String>> _tokens = new HashMap<>();
    // Auction id -> "<appKey> <waterfall id>", kept until the client notifies the outcome.
    private final Map<String, String> _auctions = new HashMap<>();
    private int _auctionCounter = 0;

    private StandInAdServer(int port, JsonObject data) throws IOException {
        _apps = data.getAsJsonObject("apps");
        if (_apps == null) {
            throw new IOException("The data has no \"apps\" object");
        }
        // The server binds only the loopback address, so only clients on the same machine reach
        // it. All of its state lives in this object and is lost when it stops.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        _server.start();
    }

    public static StandInAdServer start(int port) throws IOException {
        InputStream stream = StandInAdServer.class.getResourceAsStream(DATA_RESOURCE);
        if (stream == null) {
            throw new IOException("No class-path resource " + DATA_RESOURCE);
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new StandInAdServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public static StandInAdServer start(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            return new StandInAdServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: StandInAdServer <port> [data file]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        StandInAdServer server = args.length > 1 ? start(port, args[1]) : start(port);
        // The server's thread keeps the JVM running after main returns.
        System.out.println("StandInAdServer listening on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Copies of the bodies received for command (e.g. "app/hello"), oldest first. */
    public List<JsonObject> getRequests(String command) {
        synchronized (_lock) {
            List<JsonObject> copies = new ArrayList<>();
            List<JsonObject> bodies = _requests.get(command);
            if (bodies != null) {
                for (JsonObject body : bodies) {
                    copies.add(body.deepCopy());
                }
            }
            return copies;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String appKey = "-";
        int status = 200;
        JsonObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new BadRequest("Only POST is served");
            }
            JsonObject body = parseBody(exchange);
            appKey = body.has("appKey") ? body.get("appKey").getAsString() : "-";
            synchronized (_lock) {
                if (!_requests.containsKey(command)) {
                    _requests.put(command, new ArrayList<JsonObject>());
                }
                _requests.get(command).add(body.deepCopy());
                reply = answer(command, body, exchange.getRequestHeaders().getFirst("X-Client-Country"));
            }
        } catch (BadRequest | RuntimeException e) {
            // A RuntimeException here is a field of the wrong JSON type; the client sent it, so
            // it is the client's error too.
            status = 400;
            reply = new JsonObject();
            reply.addProperty("error", e.getMessage() != null ? e.getMessage() : e.toString());
        }

        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("StandInAdServer: " + command + " " + appKey + " " + status
                + (status == 200 ? "" : " " + reply.get("error").getAsString()));
    }

    private static JsonObject parseBody(HttpExchange exchange) throws IOException, BadRequest {
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            JsonElement json = JsonParser.parseString(text);
            if (!json.isJsonObject()) {
                throw new BadRequest("The body is not a JSON object");
            }
            return json.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new BadRequest("Malformed JSON: " + e.getMessage());
        }
    }

    private JsonObject answer(String command, JsonObject body, String countryHeader) throws BadRequest {
        String appKey = body.has("appKey") ? body.get("appKey").getAsString() : null;
        JsonObject app = appKey != null ? _apps.getAsJsonObject(appKey) : null;
        if (app == null) {
            throw new BadRequest("Unknown appKey: " + appKey);
        }
        JsonObject player = body.getAsJsonObject("player");
        if (player == null) {
            throw new BadRequest("No player");
        }
        String playerId = playerId(player);

        JsonObject reply = new JsonObject();
        switch (command) {
            case "app/hello":
                reply.add("player", playerReply(playerId, player, countryHeader));
                reply.add("networks", app.has("networks") ? app.get("networks").deepCopy() : new JsonArray());
                if (app.has("configs")) {
                    reply.add("configs", app.get("configs").deepCopy());
                }
                return reply;
            case "app/grant_gdpr":
            case "app/deny_gdpr":
                long ts = player.has("gdprConsentTs") ? player.get("gdprConsentTs").getAsLong() : 0;
                JsonObject consent = new JsonObject();
                consent.addProperty("gdprConsent", command.equals("app/grant_gdpr") ? 1 : 2);
                consent.addProperty("gdprConsentTs", ts > 0 ? ts : System.currentTimeMillis() / 1000);
                _consents.put(playerId, consent);
                reply.add("player", playerReply(playerId, player, countryHeader));
                return reply;
            case "app/waterfall/batch_get":
                reply.add("waterfalls", waterfalls(appKey, app, playerId, requiredArray(body, "waterfalls")));
                return reply;
            case "app/rtb/hello":
                JsonObject rtb = body.getAsJsonObject("rtb");
                if (rtb == null) {
                    throw new BadRequest("No rtb tokens");
                }
                if (!_tokens.containsKey(playerId)) {
                    _tokens.put(playerId, new HashMap<String, String>());
                }
                for (Map.Entry<String, JsonElement> entry : rtb.entrySet()) {
                    JsonElement token = entry.getValue();
                    _tokens.get(playerId).put(entry.getKey(),
                            token.isJsonPrimitive() ? token.getAsString() : token.toString());
                }
                return reply;
            case "app/rtb/notify":
                notifyAuction(appKey, body.getAsJsonObject("rtbAuction"));
                return reply;
            case "app/report/track":
                // Reports are only printed to standard output. Nothing is counted or stored, and
                // the reply is an empty object.
                for (JsonElement report : requiredArray(body, "reports")) {
                    System.out.println("StandInAdServer: report " + report);
                }
                return reply;
            default:
                throw new BadRequest("Unknown command: " + command);
        }
    }

    /** idfv when it is a non-empty string, else the session id. */
    private static String playerId(JsonObject player) throws BadRequest {
        JsonElement idfv = player.get("idfv");
        if (idfv != null && idfv.isJsonPrimitive() && !idfv.getAsString().isEmpty()) {
            return "idfv:" + idfv.getAsString();
        }
        JsonElement sessionId = player.get("sessionId");
        if (sessionId != null && sessionId.isJsonPrimitive() && !sessionId.getAsString().isEmpty()) {
            return "session:" + sessionId.getAsString();
        }
        throw new BadRequest("The player has neither idfv nor sessionId");
    }

    private static JsonArray requiredArray(JsonObject body, String name) throws BadRequest {
        JsonArray array = body.getAsJsonArray(name);
        if (array == null) {
            throw new BadRequest("No " + name);
        }
        return array;
    }

    private JsonObject playerReply(String playerId, JsonObject player, String countryHeader) {
        String country = null;
        if (countryHeader != null && !countryHeader.trim().isEmpty()) {
            country = countryHeader.trim().toUpperCase();
        } else if (player.has("locale") && player.get("locale").isJsonPrimitive()) {
            // "en_US" -> "US"; a locale with no country part leaves the country unknown.
            String[] parts = player.get("locale").getAsString().split("[_-]");
            if (parts.length > 1 && !parts[1].isEmpty()) {
                country = parts[1].toUpperCase();
            }
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("isGdprApplicable", country != null && GDPR_COUNTRIES.contains(country));
        if (country != null) {
            reply.addProperty("country", country);
        }
        JsonObject consent = _consents.get(playerId);
        if (consent != null) {
            reply.add("gdprConsent", consent.get("gdprConsent"));
            reply.add("gdprConsentTs", consent.get("gdprConsentTs"));
        }
        return reply;
    }

    /** One entry per requested waterfall the app has; unknown ids are left out. */
    private JsonArray waterfalls(String appKey, JsonObject app, String playerId, JsonArray requests) {
        JsonObject known = app.has("waterfalls") ? app.getAsJsonObject("waterfalls") : new JsonObject();
        Map<String, String> tokens = _tokens.get(playerId);
        JsonArray result = new JsonArray();
        for (JsonElement request : requests) {
            String sid = request.getAsJsonObject().get("sid").getAsString();
            if (!known.has(sid)) {
                continue;
            }
            JsonArray lineItems = new JsonArray();
            boolean hasRtb = false;
            for (JsonElement element : known.getAsJsonArray(sid)) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (item.has("rtb") && item.get("rtb").getAsBoolean()) {
                    // An RTB item is only bid for a player whose token for its network we hold.
                    String networkId = item.getAsJsonObject("sayMed").get("networkId").getAsString();
                    String token = tokens != null ? tokens.get(networkId) : null;
                    if (token == null) {
                        continue;
                    }
                    item.remove("rtb");
                    // No bidding takes place here: every RTB item whose network has a stored token
                    // is kept, and its adm carries back the player's own token rather than a bid's
                    // ad markup.
                    JsonObject order = new JsonObject();
                    order.addProperty("adm", token);
                    item.add("rtbOrder", order);
                    hasRtb = true;
                }
                lineItems.add(item);
            }

            JsonObject waterfall = new JsonObject();
            waterfall.addProperty("sid", sid);
            if (hasRtb) {
                // Auction ids come from a counter in this object, so each new server starts again
                // at auction-1.
                String auctionId = "auction-" + (++_auctionCounter);
                _auctions.put(auctionId, appKey + " " + sid);
                waterfall.addProperty("rtbAuctionId", auctionId);
            }
            waterfall.add("lineItems", lineItems);
            result.add(waterfall);
        }
        return result;
    }

    private void notifyAuction(String appKey, JsonObject auction) throws BadRequest {
        if (auction == null || !auction.has("sid")) {
            throw new BadRequest("No rtbAuction sid");
        }
        String auctionId = auction.get("sid").getAsString();
        String owner = _auctions.get(auctionId);
        // An auction of another app is as unknown to this app as one never held.
        if (owner == null || !owner.startsWith(appKey + " ")) {
            throw new BadRequest("Unknown auction: " + auctionId);
        }
        _auctions.remove(auctionId);
        int status = auction.has("status") ? auction.get("status").getAsInt() : 0;
        String outcome = status == 1 ? "Completed" : status == 2 ? "NoAdsLoaded" : "status " + status;
        String winner = auction.has("winLineItemSid") ? ", winner " + auction.get("winLineItemSid").getAsString() : "";
        System.out.println("StandInAdServer: auction " + auctionId + " of " + owner.substring(appKey.length() + 1)
                + ": " + outcome + winner);
    }
}
