/*
 * Stand-in for the game platform's servers: the member, guest, task and pay APIs
 * (api-member / api-guest / api-task / api-pay / api-test .gameplatform.example, v2), the CDN
 * (sdk.gameplatform.example: version settings, policy, popup news; resource.gameplatform.example:
 * polls) and the web pages the code opens (pay log, forgot password, the time check, pictures).
 * One JDK HttpServer on 127.0.0.1. With the obmevio.server setting an address https://HOST/PATH
 * arrives here as /HOST/PATH, so the first path segment is the host. Answers are computed from the
 * request and from what is kept in memory: games and their secrets, accounts, guests, tokens,
 * roles, task values, pay records, one-store payloads, tickets, polls and polled ids.
 * Signed calls are checked as SignatureInterceptor makes them: every wg_ parameter (query and
 * form) but wg_sig, sorted by name, joined as a query string, secret appended, MD5.
 * JSON answers use the snake_case names of com.obmevio.android.api.response.*:
 * {"status":1|0,"message":"...","error_code":N,"data":{...}}.
 */
package platformserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class PlatformServer {
    /** Seconds an issued access token stays valid (sent as access_token_expired). */
    public static final long TOKEN_LIFETIME = 3600;
    /** Seconds a member waits after a ticket before asking again (unfreeze_time). */
    public static final long TICKET_FREEZE = 60;
    private static final String GUEST_CLOSED = "This guest account was bound to an account and closed; log in with that account.";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final long startTime = System.currentTimeMillis() / 1000;

    private final Map<String, String> games = new HashMap<>();
    private final Map<String, Map<String, Object>> settings = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();          // uid or guest id
    private final Map<String, String> usernames = new HashMap<>();        // username -> uid
    private final Map<String, String> thirdParty = new HashMap<>();       // source:open_id -> uid
    private final Map<String, String> guestKeys = new HashMap<>();        // source:player -> guest id
    private final Map<String, Object[]> accessTokens = new HashMap<>();   // token -> {uid, expiry}
    private final Map<String, String> refreshTokens = new HashMap<>();    // token -> uid
    private final Map<String, Map<String, String>> payloads = new HashMap<>();
    private final Map<Integer, Map<String, Object>> polls = new TreeMap<>();
    private final Map<String, String> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> servers = new LinkedHashMap<>();
    private final List<Map<String, String>> categories = new ArrayList<>();
    private final Map<String, Map<String, Map<String, String>>> types = new LinkedHashMap<>();
    private int nextUid = 100001, nextGuest = 1;

    /** One member, third-party account or guest, with what the game stored for it. */
    static class Player {
        String uid, username, password, email, source, boundTo;
        boolean guest, frozen;
        long unfreezeTime;
        final Set<String> playedGames = new LinkedHashSet<>();
        final Map<String, Map<String, String>> roles = new LinkedHashMap<>();  // role id -> role
        final Map<String, String> tasks = new LinkedHashMap<>();                // server/type -> value
        final Set<Integer> polled = new LinkedHashSet<>();
        final List<Map<String, Object>> payments = new ArrayList<>();
        final List<Map<String, Object>> tickets = new ArrayList<>();
    }

    /** An error answer: {"status":0,"message":...,"error_code":...}. */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private PlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        seed();
    }

    public static PlatformServer start(int port) {
        try {
            PlatformServer s = new PlatformServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("server stand-in cannot listen on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        PlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(s.baseUrl());
    }

    // region seeding (what only the platform's back office could create)

    private void seed() {
        games.put("g1", "s1");
        groups.put("1", "Asia");
        groups.put("2", "Europe");
        servers.put("1", map("101", "Asia-1", "102", "Asia-2"));
        servers.put("2", map("201", "Europe-1"));
        addCategory("1", "Account", "11", "Cannot log in", "I cannot log in to my account since ",
                "12", "Bind problem", "Binding my account failed with the message ");
        addCategory("2", "Payment", "21", "Item not received", "I paid for an item but did not receive it. Order: ",
                "22", "Refund", "I would like a refund for the order ");
        addPoll(1, "stage_clear", startTime - 86400, startTime + 365L * 86400);
        addPoll(9, "season_end", startTime - 2 * 86400, startTime - 86400); // a closed poll
    }

    private void addCategory(String id, String name, String... typeFields) {
        categories.add(map("id", id, "name", name));
        Map<String, Map<String, String>> list = new LinkedHashMap<>();
        for (int i = 0; i < typeFields.length; i += 3) {
            list.put(typeFields[i], map("id", typeFields[i], "name", typeFields[i + 1], "content", typeFields[i + 2]));
        }
        types.put(id, list);
    }

    /** A game the platform knows, with the secret its calls are signed with ("g1"/"s1" is seeded). */
    public synchronized void addGame(String gameCode, String secret) {
        games.put(gameCode, secret);
    }

    /**
     * The CDN settings of a game (version json), made from the defaults on first use and served
     * live: a test may change any key (menu, env, log, policy_version, bulletin_version,
     * multi_role, facebook_share_url, cache).
     */
    public synchronized Map<String, Object> settings(String gameCode) {
        Map<String, Object> s = settings.get(gameCode);
        if (s == null) {
            s = obj("menu", new int[]{1, 1, 1, 1, 1, 1, 1, 1}, "env", null, "log", false, "policy_version", 1,
                    "bulletin_version", 1, "multi_role", false,
                    "facebook_share_url", "https://sdk.gameplatform.example/share/" + gameCode + ".html",
                    "cache", obj("role_id_map", 0L, "purchase", 0L));
            settings.put(gameCode, s);
        }
        return s;
    }

    /**
     * Adds a poll to the CDN's poll json: three answers (rate in store, back to game, open a
     * link) and a skip item; item ids are id*10+1..4. Dates are epoch seconds.
     */
    public synchronized void addPoll(int id, String triggerCode, long startDate, long endDate) {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(pollItem(id * 10 + 1, "Love it", "Thank you! Would you rate us in the store?", 2, ""));
        items.add(pollItem(id * 10 + 2, "It is fine", "Thank you for your answer!", 1, ""));
        items.add(pollItem(id * 10 + 3, "Not really", "Sorry to hear that. Tell us more on our page.", 3,
                "https://member.gameplatform.example/site/feedback"));
        items.add(pollItem(id * 10 + 4, "Skip", "Skip this questionnaire? It will not be shown again.", 0, ""));
        polls.put(id, obj("id", id, "trigger_code", triggerCode, "subject", "Questionnaire " + id + ": how do you like the game?",
                "description", "Pick the answer closest to what you think.", "start_date", startDate, "end_date", endDate,
                "items", items));
    }

    private static Map<String, Object> pollItem(int id, String title, String message, int buttonType, String link) {
        return obj("id", id, "title", title, "message", message, "button_type", buttonType, "external_link", link);
    }
    // endregion

    // region http

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String[] seg = path.replaceFirst("^/+", "").split("/");
            Map<String, String> params = new TreeMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            String host = seg[0];
            if (host.matches("api-(member|guest|task|pay|test)\\.gameplatform\\.example") && seg.length >= 3) {
                String endpoint = seg[seg.length - 2] + "/" + seg[seg.length - 1];
                Object answer;
                int status = 200;
                try {
                    answer = api(host, endpoint, params);
                } catch (ApiError e) {
                    answer = fail(e.code, e.getMessage());
                    // payment/get-list is read as a plain list, so its errors go out as HTTP errors
                    status = endpoint.equals("payment/get-list") ? 403 : 200;
                }
                if (answer == null) {
                    send(ex, 404, "text/plain", "no such endpoint: " + path);
                } else {
                    send(ex, status, "application/json", gson.toJson(answer));
                }
            } else {
                String cdn = cdn(host, seg);
                if (cdn != null) {
                    send(ex, 200, cdn.startsWith("{") ? "application/json" : "text/plain", cdn);
                } else if (path.endsWith("/picture")) {
                    send(ex, 200, "image/png", picture(path));
                } else if (host.contains(".") && ex.getRequestMethod().equals("GET")) {
                    // web pages (pay log, forgot password, the time check): a page naming itself
                    send(ex, 200, "text/html", "<html><body><h1>" + host + "</h1><p>" + path + "</p></body></html>");
                } else {
                    send(ex, 404, "text/plain", "no such address: " + path);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 64x64 PNG in a colour made from the address (Facebook's profile pictures). */
    private static byte[] picture(String path) throws IOException {
        // Every address ending in /picture gets a PNG drawn here: a 64x64 square in a colour taken
        // from the path's hash, with a white circle and a white lower band. Facebook's picture
        // address, by contrast, gives the account's own profile photo.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x - 32) * (x - 32) + (y - 24) * (y - 24) < 144 || y > 44 ? 0xFFFFFF : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
    // endregion

    // region CDN

    private synchronized String cdn(String host, String[] seg) {
        if (host.equals("sdk.gameplatform.example") && seg.length == 4) {
            String gameCode = seg[2];
            if (seg[1].equals("version") && seg[3].endsWith(".json")) {
                return gson.toJson(settings(gameCode));
            } else if (seg[1].equals("policy") && seg[3].equals("contents.json")) {
                Object version = settings(gameCode).get("policy_version");
                return gson.toJson(obj("agreement", "Terms of use of " + gameCode + " (version " + version + "). "
                        + "By playing you agree to follow the rules of the game and of the platform.",
                        "policy", "Privacy policy of " + gameCode + " (version " + version + "). "
                        + "We keep your account, roles and purchases to run the game and never sell them."));
            } else if (seg[1].equals("popup") && seg[3].equals("news.txt")) {
                return "News of " + gameCode + " (bulletin " + settings(gameCode).get("bulletin_version") + ")\n"
                        + "Servers: " + groups.values() + ". More at https://sdk.gameplatform.example/news/" + gameCode;
            }
        } else if (host.equals("resource.gameplatform.example") && seg.length == 4
                && seg[1].equals("upload") && seg[2].equals("poll") && seg[3].endsWith(".json")) {
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<Integer, Map<String, Object>> e : polls.entrySet()) {
                data.put(String.valueOf(e.getKey()), e.getValue());
            }
            return gson.toJson(obj("data", data));
        }
        return null;
    }
    // endregion

    // region API

    /** The answer object of an API call, or null when the endpoint is unknown. */
    private synchronized Object api(String host, String endpoint, Map<String, String> raw) throws ApiError {
        String service = endpoint.matches("guest/(register|set-role|bind-account|freeze)") ? "guest"
                : endpoint.startsWith("task/") ? "task" : endpoint.matches("payment/(google|one-store.*)") ? "pay" : "member";
        if (!host.equals("api-test.gameplatform.example") && !host.equals("api-" + service + ".gameplatform.example")) {
            return null;
        }
        Map<String, String> p = verify(raw);
        String gameCode = p.get("game_code");
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> data = new LinkedHashMap<>();
        Player player;
        switch (endpoint) {
            case "platform/register":
                require(p, "username", "password");
                if (usernames.containsKey(p.get("username"))) {
                    throw new ApiError(1101, "The account " + p.get("username") + " already exists.");
                }
                player = newPlayer(false);
                player.username = p.get("username");
                player.password = p.get("password");
                player.email = p.get("email");
                usernames.put(player.username, player.uid);
                data.put("platform_uid", player.uid);
                return ok(data);
            case "platform/login":
                player = players.get(usernames.get(p.get("username")));
                if (player == null || !player.password.equals(p.get("password"))) {
                    throw new ApiError(1102, "Wrong account or password.");
                }
                return ok(login(player, gameCode, data));
            case "platform/refresh-token": {
                String uid = refreshTokens.remove(p.get("refresh_token"));
                if (uid == null) {
                    throw new ApiError(1003, "Refresh token invalid.");
                }
                return ok(issueTokens(players.get(uid), data));
            }
            case "third-party/register": {
                require(p, "source", "open_id");
                String key = p.get("source") + ":" + p.get("open_id");
                player = players.get(thirdParty.get(key));
                if (player == null) {
                    player = newPlayer(false);
                    player.source = p.get("source");
                    player.email = p.get("email");
                    thirdParty.put(key, player.uid);
                }
                return ok(login(player, gameCode, data));
            }
            case "third-party/bind-account":
                player = member(p);
                require(p, "username", "password");
                if (player.username != null) {
                    throw new ApiError(1105, "This account is already bound to " + player.username + ".");
                }
                if (usernames.containsKey(p.get("username"))) {
                    throw new ApiError(1101, "The account " + p.get("username") + " already exists.");
                }
                player.username = p.get("username");
                player.password = p.get("password");
                usernames.put(player.username, player.uid);
                data.put("platform_uid", player.uid);
                return ok(data);
            case "game/get-servers":
                member(p);
                data.put("groups", groups);
                data.put("servers", servers);
                return ok(data);
            case "member/set-role":
                player = member(p);
                require(p, "server_code");
                putRole(player, p.get("server_code"), p.get("game_uid"), p.get("role_name"));
                data.put("server_code", p.get("server_code"));
                return ok(data);
            case "guest/set-role":
                player = guest(p);
                require(p, "server_code");
                putRole(player, p.get("server_code"), p.get("role_id"), p.get("role_name"));
                data.put("server_code", p.get("server_code"));
                return ok(data);
            case "member/get-server-code":
                data.put("server_code", serverCode(member(p), p.get("server_group"), p.get("role_id")));
                return ok(data);
            case "guest/get-server-code":
                data.put("server_code", serverCode(guest(p), p.get("server_group"), p.get("role_id")));
                return ok(data);
            case "service/get-categories":
                member(p);
                data.put("categories", categories);
                data.put("types", types);
                return ok(data);
            case "service/get-reply-notify": {
                player = member(p);
                int replies = 0;
                for (Map<String, Object> ticket : player.tickets) {
                    replies += ticket.get("reply") != null ? 1 : 0;
                }
                data.put("count", replies);
                data.put("link", "https://member.gameplatform.example/service/list?uid=" + player.uid);
                return ok(data);
            }
            case "service/create": {
                player = member(p);
                if (now < player.unfreezeTime) {
                    throw new ApiError(1202, "Please wait until " + player.unfreezeTime + " before asking again.");
                }
                Map<String, Map<String, String>> typeList = types.get(p.get("category"));
                if (typeList == null || !typeList.containsKey(p.get("type"))) {
                    throw new ApiError(1201, "Unknown question category or type.");
                }
                require(p, "server_code", "content");
                player.tickets.add(obj("id", player.tickets.size() + 1, "server_code", p.get("server_code"),
                        "category", p.get("category"), "type", p.get("type"), "title", p.get("title"),
                        "content", p.get("content"), "created", now));
                player.unfreezeTime = now + TICKET_FREEZE;
                data.put("unfreeze_time", player.unfreezeTime);
                return ok(data);
            }
            case "payment/get-list": {
                player = member(p);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> pay : player.payments) {
                    if (isEmpty(p.get("server_code")) || p.get("server_code").equals(pay.get("server_code"))) {
                        list.add(pay);
                    }
                }
                return ok(list);
            }
            case "poll/poll": {
                player = memberOrGuest(p);
                Map<String, Object> poll = polls.get(toInt(p.get("poll_id")));
                int item = toInt(p.get("poll_item_id"));
                boolean found = false;
                if (poll != null) {
                    for (Object one : (List<?>) poll.get("items")) {
                        found |= ((Map<?, ?>) one).get("id").equals(item);
                    }
                }
                if (!found) {
                    throw new ApiError(1301, "Unknown poll or answer.");
                }
                player.polled.add(toInt(p.get("poll_id")));
                data.put("polled_ids", new ArrayList<>(player.polled));
                return ok(data);
            }
            case "poll/get-polled-ids":
                data.put("polled_ids", new ArrayList<>(memberOrGuest(p).polled));
                return ok(data);
            case "guest/register": {
                require(p, "source", "auth_data");
                String playerId = p.get("auth_data");
                try {
                    JsonObject auth = JsonParser.parseString(playerId).getAsJsonObject();
                    playerId = auth.has("playerId") ? auth.get("playerId").getAsString() : playerId;
                } catch (RuntimeException notJson) {
                    // the whole auth data names the player
                }
                String key = p.get("source") + ":" + playerId;
                player = players.get(guestKeys.get(key));
                boolean first = player == null;
                if (first) {
                    player = newPlayer(true);
                    player.source = p.get("source");
                    guestKeys.put(key, player.uid);
                }
                if (player.frozen) {
                    throw new ApiError(1159, GUEST_CLOSED);
                }
                data.put("guest_id", player.uid);
                data.put("first_login", first || !player.playedGames.contains(gameCode));
                player.playedGames.add(gameCode);
                return ok(data);
            }
            case "guest/bind-account": {
                Player guest = guest(p);
                player = players.get(usernames.get(p.get("username")));
                if (player == null || !player.password.equals(p.get("password"))) {
                    throw new ApiError(1102, "Wrong account or password.");
                }
                if (guest.boundTo != null) {
                    throw new ApiError(1106, "This guest account is already bound.");
                }
                guest.boundTo = player.uid;
                player.roles.putAll(guest.roles);
                player.polled.addAll(guest.polled);
                player.payments.addAll(guest.payments);
                return ok(login(player, gameCode, data));
            }
            case "guest/freeze": {
                player = guest(p);
                player.frozen = true;
                player.password = p.get("password");
                data.put("guest_id", player.uid);
                return ok(data);
            }
            case "task/add-value":
                player = member(p);
                require(p, "server_code", "type");
                player.tasks.put(p.get("server_code") + "/" + p.get("type"), p.get("value"));
                data.put("server_code", p.get("server_code"));
                return ok(data);
            case "payment/google": {
                player = memberOrGuest(p);
                JsonObject purchase;
                try {
                    purchase = JsonParser.parseString(p.get("inapp_purchase_data")).getAsJsonObject();
                } catch (RuntimeException e) {
                    purchase = null;
                }
                if (purchase == null || !purchase.has("orderId") || !purchase.has("productId")
                        || isEmpty(p.get("inapp_data_signature"))) {
                    throw new ApiError(1401, "Purchase data or signature missing.");
                }
                double price = purchase.has("price_amount_micros") ? purchase.get("price_amount_micros").getAsLong() / 1e6 : 0;
                pay(player, purchase.get("orderId").getAsString(), purchase.get("productId").getAsString(),
                        p.get("server_code"), p.get("role_name"), price, now);
                data.put("server_code", p.get("server_code"));
                return ok(data);
            }
            case "payment/one-store-payload": {
                player = memberOrGuest(p);
                require(p, "inapp_product_id");
                String payload = md5(UUID.randomUUID() + player.uid).substring(0, 20);
                payloads.put(payload, map("uid", player.uid, "server_code", p.get("server_code"),
                        "role_name", p.get("role_name"), "product_id", p.get("inapp_product_id")));
                data.put("payload", payload);
                return ok(data);
            }
            case "payment/one-store": {
                Map<String, String> issued = payloads.get(p.get("payload"));
                require(p, "purchase_id");
                if (issued == null) {
                    throw new ApiError(1402, "Unknown payload.");
                }
                player = players.get(issued.get("uid"));
                pay(player, p.get("purchase_id"), issued.get("product_id"), issued.get("server_code"),
                        issued.get("role_name"), 0, now);
                data.put("server_code", issued.get("server_code"));
                return ok(data);
            }
            default:
                return null;
        }
    }

    /** Checks wg_game_code and wg_sig; answers the parameters without their wg_ prefix. */
    private Map<String, String> verify(Map<String, String> raw) throws ApiError {
        Map<String, String> p = new TreeMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            int offset = e.getKey().indexOf("wg_");
            p.put(offset == -1 ? e.getKey() : e.getKey().substring(offset + 3), e.getValue());
        }
        String sig = p.remove("sig");
        String secret = games.get(p.get("game_code"));
        if (secret == null) {
            throw new ApiError(1000, "Unknown game code " + p.get("game_code") + ".");
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (sig == null || !sig.equalsIgnoreCase(md5(query + secret))) {
            throw new ApiError(1001, "Signature invalid.");
        }
        return p;
    }

    private Player newPlayer(boolean guest) {
        Player player = new Player();
        player.guest = guest;
        player.uid = guest ? String.format("G%08d", nextGuest++) : String.valueOf(nextUid++);
        players.put(player.uid, player);
        return player;
    }

    private Map<String, Object> login(Player player, String gameCode, Map<String, Object> data) {
        boolean played = player.playedGames.contains(gameCode);
        player.playedGames.add(gameCode);
        data.put("platform_uid", player.uid);
        data.put("played_game", played);
        data.put("first_login", !played);
        return issueTokens(player, data);
    }

    private Map<String, Object> issueTokens(Player player, Map<String, Object> data) {
        String access = md5("access" + UUID.randomUUID());
        String refresh = md5("refresh" + UUID.randomUUID());
        accessTokens.put(access, new Object[]{player.uid, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME});
        refreshTokens.put(refresh, player.uid);
        data.put("platform_uid", player.uid);
        data.put("access_token", access);
        data.put("refresh_token", refresh);
        data.put("access_token_expired", TOKEN_LIFETIME);
        return data;
    }

    /** The member (or third-party account) whose access_token was sent. */
    private Player member(Map<String, String> p) throws ApiError {
        Object[] token = accessTokens.get(p.get("access_token"));
        if (token == null || (Long) token[1] < System.currentTimeMillis() / 1000) {
            throw new ApiError(1002, "Access token invalid or expired; please log in again.");
        }
        return players.get((String) token[0]);
    }

    /** The guest named by guest_id; ids the game made itself are known from their first call. */
    private Player guest(Map<String, String> p) throws ApiError {
        String id = p.get("guest_id");
        if (isEmpty(id)) {
            throw new ApiError(1104, "Guest id missing.");
        }
        Player player = players.get(id);
        if (player == null) {
            player = new Player();
            player.guest = true;
            player.uid = id;
            players.put(id, player);
        }
        if (!player.guest) {
            throw new ApiError(1104, "Not a guest id.");
        }
        if (player.frozen) {
            throw new ApiError(1159, GUEST_CLOSED);
        }
        return player;
    }

    private Player memberOrGuest(Map<String, String> p) throws ApiError {
        return isEmpty(p.get("access_token")) ? guest(p) : member(p);
    }

    private static void putRole(Player player, String serverCode, String roleId, String roleName) {
        String id = isEmpty(roleId) ? serverCode + ":" + roleName : roleId;
        player.roles.put(id, map("server_code", serverCode, "role_id", id, "role_name", roleName));
    }

    /**
     * Multi-role mapping: the server of a role this player already set in that group, else the
     * group's first server, else the group itself.
     */
    private String serverCode(Player player, String group, String roleId) {
        Map<String, String> role = player.roles.get(roleId);
        Map<String, String> groupServers = servers.get(group);
        if (role != null && (groupServers == null || groupServers.containsKey(role.get("server_code")))) {
            return role.get("server_code");
        }
        return groupServers != null && !groupServers.isEmpty() ? groupServers.keySet().iterator().next() : group;
    }

    /** Records a pay once per order id; a resent order is answered again without a second record. */
    private static void pay(Player player, String orderId, String productId, String serverCode, String roleName,
                            double price, long now) {
        for (Map<String, Object> pay : player.payments) {
            if (orderId.equals(pay.get("order_pay_id"))) {
                return;
            }
        }
        player.payments.add(0, obj("order_pay_id", orderId, "exchange_finished_date", now, "twd_money", price,
                "exchange_status", 1, "product_id", productId, "server_code", serverCode, "role_name", roleName));
    }
    // endregion

    // region helpers

    private static Map<String, Object> ok(Object data) {
        return obj("status", 1, "message", "OK", "error_code", 0, "data", data);
    }

    private static Map<String, Object> fail(int code, String message) {
        return obj("status", 0, "message", message, "error_code", code);
    }

    private static void require(Map<String, String> p, String... names) throws ApiError {
        for (String name : names) {
            if (isEmpty(p.get(name))) {
                throw new ApiError(1100, "Missing " + name + ".");
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static Map<String, String> map(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    // endregion
}
