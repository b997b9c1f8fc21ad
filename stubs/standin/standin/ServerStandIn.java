// Stand-in for the app's server, which can't be had here: a small working replacement on the
// JDK's HttpServer, listening on the loopback address that the app's base_url names. Users, zones
// and locks come from standin-data.json; tokens, password changes and received events are kept in
// memory, the tokens across a stop and start, as a real server keeps its sessions. Every call that
// network.ApiService declares, with its real checks.
package standin;

import com.app.llavedigital.models.GeofenceResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerStandIn {
    private static final Gson GSON = new Gson();
    private static ServerStandIn running;

    private final HttpServer http;
    private final String basePath;
    private JsonObject data;
    private static final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> eventos = new ArrayList<>();

    /**
     * Starts the server at baseUrl once per JVM; later calls reload the data and forget events, so
     * each run begins from the data file.
     */
    public static synchronized ServerStandIn start(String baseUrl) throws IOException {
        if (running == null) {
            running = new ServerStandIn(URI.create(baseUrl));
        }
        running.reset();
        return running;
    }

    /**
     * Takes the server away, as when the phone has no connection; the next start brings it back.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private ServerStandIn(URI baseUrl) throws IOException {
        basePath = baseUrl.getPath();
        http = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        http.createContext(basePath, this::handle);
        http.start();
    }

    public synchronized void reset() {
        data = readData();
        eventos.clear();
    }

    public static JsonObject readData() {
        return JsonParser.parseReader(new InputStreamReader(
                ServerStandIn.class.getResourceAsStream("/standin-data.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public synchronized List<JsonObject> getEventos() {
        return new ArrayList<>(eventos);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        JsonElement body = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject answer;
        if (path.equals("login")) {
            answer = login(body.getAsJsonObject());
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject user = auth == null ? null : userById(tokens.get(auth.replace("Bearer ", "")));
            if (user == null) {
                reply(exchange, 401, failure("Sesión no válida"));
                return;
            }
            switch (path) {
                case "change-password":
                    answer = changePassword(user, body.getAsJsonObject());
                    break;
                case "geofences/nearby":
                    answer = nearbyGeofences(user, body.getAsJsonObject());
                    break;
                case "codigo":
                    answer = exchangeCode(user, body.getAsJsonObject());
                    break;
                case "eventos":
                    for (JsonElement evento : body.getAsJsonArray()) {
                        eventos.add(evento.getAsJsonObject());
                    }
                    answer = new JsonObject();
                    answer.addProperty("recibidos", eventos.size());
                    break;
                default:
                    reply(exchange, 404, failure("No existe " + path));
                    return;
            }
        }
        reply(exchange, 200, answer);
    }

    private JsonObject login(JsonObject request) {
        JsonObject user = find("users", "mail", string(request, "mail"));
        if (user == null || !string(user, "pass").equals(string(request, "pass"))) {
            return failure("Correo o contraseña incorrectos");
        }
        return session(user, "Bienvenido, " + string(user, "nombres"));
    }

    private JsonObject changePassword(JsonObject user, JsonObject request) {
        String newPassword = string(request, "newPassword");
        if (!string(user, "id").equals(string(request, "userId"))) {
            return failure("El usuario no corresponde a la sesión");
        }
        if (newPassword == null || newPassword.length() < 4) {
            return failure("La contraseña debe tener al menos 4 caracteres");
        }
        user.addProperty("pass", newPassword);
        user.addProperty("temp", 0);
        tokens.values().removeIf(string(user, "id")::equals);
        return session(user, "Contraseña actualizada");
    }

    private JsonObject nearbyGeofences(JsonObject user, JsonObject request) {
        if (!string(user, "id").equals(string(request, "userId"))) {
            return failure("El usuario no corresponde a la sesión");
        }
        JsonObject circle = new JsonObject();
        circle.addProperty("type", "circle");
        circle.add("latitude", request.get("lat"));
        circle.add("longitude", request.get("lon"));
        circle.add("radius", request.get("radius"));
        GeofenceResponse.Geofence area = GSON.fromJson(circle, GeofenceResponse.Geofence.class);
        JsonArray near = new JsonArray();
        for (JsonElement zoneId : user.getAsJsonArray("zones")) {
            JsonObject zone = find("zones", "id", zoneId.getAsString());
            double[] center = center(zone);
            if (area.isPointInGeofence(center[0], center[1])) {
                near.add(zone);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("geofences", near);
        return answer;
    }

    /**
     * The zone must be the user's and hold the position, and the lock must be known; the answer
     * is the code that the lock derives from its secret, its own code and the mode.
     */
    private JsonObject exchangeCode(JsonObject user, JsonObject request) {
        String zoneId = string(request, "geofenceId");
        JsonObject lock = find("locks", "address", string(request, "mac"));
        String lockCode = string(request, "codigo");
        int mode = request.get("opcion").getAsInt();
        if (zoneId == null || !user.getAsJsonArray("zones").contains(JsonParser.parseString(zoneId))) {
            return failure("Zona no autorizada para el usuario");
        }
        GeofenceResponse.Geofence zone =
                GSON.fromJson(find("zones", "id", zoneId), GeofenceResponse.Geofence.class);
        if (!zone.isPointInGeofence(request.get("lat").getAsDouble(),
                request.get("lon").getAsDouble())) {
            return failure("La posición está fuera de la zona");
        }
        if (lock == null) {
            return failure("Chapa no registrada");
        }
        if (lockCode == null || mode < 2 || mode > 4) {
            return failure("Solicitud incompleta");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("codigo", LockStandIn.responseCode(string(lock, "secret"), lockCode, mode));
        return answer;
    }

    private JsonObject session(JsonObject user, String message) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, string(user, "id"));
        JsonObject shown = user.deepCopy();
        shown.remove("pass");
        shown.remove("zones");
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", message);
        answer.add("user", shown);
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject userById(String id) {
        return id == null ? null : find("users", "id", id);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(key).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    /**
     * A circle's centre, or the mean of a polygon's points.
     */
    private static double[] center(JsonObject zone) {
        if (!zone.has("polygon")) {
            return new double[] {zone.get("latitude").getAsDouble(), zone.get("longitude").getAsDouble()};
        }
        double[] sum = new double[2];
        JsonArray points = zone.getAsJsonArray("polygon");
        for (JsonElement point : points) {
            sum[0] += point.getAsJsonArray().get(0).getAsDouble() / points.size();
            sum[1] += point.getAsJsonArray().get(1).getAsDouble() / points.size();
        }
        return sum;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject answer)
            throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
