/*
 * Stands in for the app's cloud server: the HTTPS/JSON API that app/cloudapi/CloudApi.java calls
 * (User, Trigger, Activation, Panic, Client, Notification, Upload, Response, ActivationResults,
 * Geofence) and the media server under the MediaUrl it gives out (uploaded and seeded files,
 * notification JSON). Written from the server contract and from the app's own requests and
 * parsers. Plain HTTP on 127.0.0.1 with a free port; state in memory, seeded from data.json beside
 * this file; every answer is computed from that state and the request.
 */
package cloudserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class CloudServer {
    private static final String MEDIA = "/media";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final String url;

    // Seeded state
    private final String clientToken;
    private final String accountId;
    private final String organization;
    private final String accountKey;
    private final String accountIcon;
    private final int maxDevices;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> contacts = new LinkedHashMap<>();
    private final Map<String, JsonObject> triggers = new LinkedHashMap<>();
    private final Map<String, JsonObject> assistance = new LinkedHashMap<>();
    private final Map<String, JsonObject> fences = new LinkedHashMap<>();

    // State built by the requests
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<Instance> instances = new ArrayList<>();
    private final Map<String, Map<String, String>> fenceStatuses = new HashMap<>();
    private JsonObject lastActivation;

    private static final class Device {
        String identifier;
        String invitation;
        String token;
        JsonObject registration;
    }

    private static final class Media {
        final String type;
        final byte[] bytes;

        Media(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final class Instance {
        String id;
        JsonObject trigger;
        String title;
        String body;
        String callerId;
        Date sentAt;
        List<String> images;
        List<String> audio;
        // Device id -> invitation of its contact, for every device registered at activation
        final Map<String, String> recipients = new LinkedHashMap<>();
        // Devices that listed the instance through /Notification/{token}
        final Set<String> pickedUp = new HashSet<>();
        // Invitation -> the contact's latest response body, in the order received
        final Map<String, JsonObject> responses = new LinkedHashMap<>();
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private CloudServer(JsonObject seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();

        clientToken = str(seed, "clientToken");
        JsonObject account = seed.getAsJsonObject("account");
        accountId = str(account, "id");
        organization = str(account, "organization");
        accountKey = str(account, "key");
        accountIcon = str(account, "icon");
        maxDevices = account.get("maxDevices").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(str(e.getAsJsonObject(), "userName"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("contacts")) contacts.put(str(e.getAsJsonObject(), "invitation"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("triggers")) triggers.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("assistance")) assistance.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("fences")) fences.put(str(e.getAsJsonObject(), "identifier"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("media").entrySet()) {
            media.put(e.getKey(), new Media("image/png", png(Integer.parseInt(e.getValue().getAsString().substring(1), 16))));
        }

        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port with the state of data.json and starts serving. */
    public static CloudServer start() {
        try (InputStream in = CloudServer.class.getResourceAsStream("data.json")) {
            CloudServer server = new CloudServer(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            server.http.start();
            return server;
        } catch (IOException ex) {
            throw new IllegalStateException("CloudServer did not start", ex);
        }
    }

    /** The API address, e.g. http://127.0.0.1:40123 (the app's ServerUrl setting). */
    public String url() {
        return url;
    }

    /** The MediaUrl given out at login and registration. */
    public String mediaUrl() {
        return url + MEDIA;
    }

    public void stop() {
        http.stop(0);
    }

    //region Read access for tests
    /** The body of the latest POST /Activation or /Panic as the app sent it, or null. */
    public synchronized JsonObject lastActivation() {
        return lastActivation == null ? null : lastActivation.deepCopy();
    }

    /** The id of the latest notification instance, or null. */
    public synchronized String lastInstanceId() {
        return instances.isEmpty() ? null : instances.get(instances.size() - 1).id;
    }

    /** The recorded POST /Response bodies of one instance (the latest per contact). */
    public synchronized List<JsonObject> responses(String instanceId) {
        List<JsonObject> list = new ArrayList<>();
        Instance instance = instance(instanceId);
        if (instance != null) for (JsonObject o : instance.responses.values()) list.add(o.deepCopy());
        return list;
    }

    /** The status a device last posted for a fence (Inside/Outside), or null. */
    public synchronized String fenceStatus(String deviceId, String fenceId) {
        Map<String, String> statuses = fenceStatuses.get(deviceId);
        return statuses == null ? null : statuses.get(fenceId);
    }

    /** The identifiers of the registered devices. */
    public synchronized Set<String> devices() {
        return new LinkedHashSet<>(devices.keySet());
    }

    /**
     * The data map this server's push would carry for an instance: the notification JSON with
     * every value as a string (arrays as JSON text), as MessagingService.parseInstanceId reads it.
     */
    public synchronized Map<String, String> pushData(String instanceId) {
        Instance instance = instance(instanceId);
        if (instance == null) return null;
        Map<String, String> data = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : notificationJson(instance).entrySet()) {
            data.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : gson.toJson(e.getValue()));
        }
        return data;
    }
    //endregion

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            }
        } catch (RuntimeException ex) {
            reply = new Reply(400, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, String query, Headers headers, byte[] body) {
        if (path.startsWith(MEDIA + "/") && method.equals("GET")) return media(path.substring(MEDIA.length() + 1));

        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
        if (segments.isEmpty() || segments.size() > 2) return status(404);
        String route = method + " /" + segments.get(0) + (segments.size() == 2 ? "/*" : "");
        String argument = segments.size() == 2 ? segments.get(1) : null;

        switch (route) {
            case "GET /User": {
                String caller = sender(headers);
                if (caller == null) return status(401);
                JsonObject o = new JsonObject();
                o.addProperty("Name", caller);
                o.addProperty("Organization", organization);
                o.addProperty("AccountKey", accountKey);
                o.addProperty("MediaUrl", mediaUrl());
                o.addProperty("AccountIcon", mediaUrl() + "/" + accountIcon);
                return json(o);
            }
            case "GET /Trigger":
                if (sender(headers) == null) return status(401);
                return json(triggerList(triggers));
            case "POST /Activation": {
                String caller = sender(headers);
                if (caller == null) return status(401);
                return activate(triggers, parse(body).getAsJsonObject(), caller);
            }
            case "GET /Panic":
                if (receiver(headers) == null) return status(401);
                return json(triggerList(assistance));
            case "POST /Panic": {
                Device device = receiver(headers);
                if (device == null) return status(401);
                return activate(assistance, parse(body).getAsJsonObject(), str(contacts.get(device.invitation), "name"));
            }
            case "POST /Client":
                if (!common(headers)) return status(401);
                return register(parse(body).getAsJsonObject());
            case "DELETE /Client": {
                if (receiver(headers) == null) return status(401);
                Map<String, String> params = query(query);
                Device device = devices.get(params.get("Identifier"));
                if (device == null || !device.invitation.equals(params.get("Invitation"))) return status(404);
                devices.remove(device.identifier);
                return status(200);
            }
            case "GET /Notification/*": {
                if (receiver(headers) == null) return status(401);
                Device holder = null;
                for (Device d : devices.values()) if (d.token.equals(argument)) holder = d;
                if (holder == null) return status(404);
                JsonArray ids = new JsonArray();
                for (int i = instances.size() - 1; i >= 0; i--) {
                    Instance instance = instances.get(i);
                    if (instance.recipients.containsKey(holder.identifier)) {
                        instance.pickedUp.add(holder.identifier);
                        ids.add(instance.id);
                    }
                }
                return json(ids);
            }
            case "POST /Upload":
                // The app uploads through its sender client for both roles (see the report), so
                // only the headers every API request carries are required here.
                if (!common(headers)) return status(401);
                return upload(headers.getFirst("Content-Type"), body);
            case "POST /Response": {
                Device device = receiver(headers);
                if (device == null) return status(401);
                return respond(device, parse(body).getAsJsonObject());
            }
            case "GET /ActivationResults": {
                if (sender(headers) == null) return status(401);
                JsonArray list = new JsonArray();
                for (int i = instances.size() - 1; i >= 0; i--) {
                    Instance instance = instances.get(i);
                    JsonObject o = new JsonObject();
                    o.addProperty("InstanceId", instance.id);
                    o.addProperty("Name", instance.title);
                    o.addProperty("Status", instanceStatus(instance));
                    String site = str(instance.trigger, "site");
                    o.add("Site", site.isEmpty() ? JsonNull.INSTANCE : gson.toJsonTree(site));
                    o.addProperty("SentDate", date(instance.sentAt));
                    list.add(o);
                }
                return json(list);
            }
            case "GET /ActivationResults/*": {
                if (sender(headers) == null) return status(401);
                Instance instance = instance(argument);
                if (instance == null) return status(404);
                return json(resultDetail(instance));
            }
            case "GET /Geofence": {
                if (receiver(headers) == null) return status(401);
                JsonArray list = new JsonArray();
                for (JsonObject fence : fences.values()) list.add(fence.deepCopy());
                return json(list);
            }
            case "POST /Geofence": {
                if (receiver(headers) == null) return status(401);
                for (JsonElement e : parse(body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    if (!fences.containsKey(str(o, "FenceId"))) continue;
                    fenceStatuses.computeIfAbsent(str(o, "DeviceId"), k -> new HashMap<>())
                            .put(str(o, "FenceId"), str(o, "Status"));
                }
                return status(200);
            }
            default:
                return status(404);
        }
    }

    //region Identity
    private boolean common(Headers headers) {
        return !str(headers.getFirst("User-Agent")).isEmpty() && clientToken.equals(headers.getFirst("ClientToken"));
    }

    /** The sender's name for a good Basic user:password or account key with the account id, else null. */
    private String sender(Headers headers) {
        if (!common(headers) || !accountId.equals(str(headers.getFirst("AccountId")).trim())) return null;
        String authorization = str(headers.getFirst("Authorization"));
        if (!authorization.startsWith("Basic ")) return null;
        String credentials = authorization.substring(6).trim();
        if (credentials.equals(accountKey)) return organization;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        int colon = decoded.indexOf(':');
        JsonObject user = colon < 0 ? null : users.get(decoded.substring(0, colon));
        if (user == null || !str(user, "password").equals(decoded.substring(colon + 1))) return null;
        return str(user, "name");
    }

    /** The registered device named by Identifier, with its contact's invitation and the account id. */
    private Device receiver(Headers headers) {
        if (!common(headers) || !accountId.equals(headers.getFirst("AccountId"))) return null;
        Device device = devices.get(str(headers.getFirst("Identifier")));
        if (device == null || !device.invitation.equals(str(headers.getFirst("Invitation")).trim())) return null;
        return device;
    }
    //endregion

    private Reply register(JsonObject request) {
        String invitation = str(request, "Invitation").trim();
        JsonObject contact = contacts.get(invitation);
        if (contact == null) {
            // The organisation is named when the invitation's account part is this account's
            JsonObject o = new JsonObject();
            String[] parts = invitation.split("-");
            if (parts.length > 3 && parts[3].equalsIgnoreCase(Integer.toHexString(Integer.parseInt(accountId)))) {
                o.addProperty("Organization", organization);
            }
            return new Reply(402, JSON_TYPE, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        String identifier = str(request, "Identifier");
        if (identifier.isEmpty()) return status(400);
        Device device = devices.get(identifier);
        if (device == null) {
            if (devices.size() >= maxDevices) return status(401);
            device = new Device();
            device.identifier = identifier;
            devices.put(identifier, device);
        }
        device.invitation = invitation;
        device.token = str(request, "Token");
        device.registration = request.deepCopy();

        JsonObject o = new JsonObject();
        o.addProperty("Name", str(contact, "name"));
        o.addProperty("Organization", organization);
        o.addProperty("MediaUrl", mediaUrl());
        o.addProperty("AccountKey", accountKey);
        o.addProperty("AccountIcon", mediaUrl() + "/" + accountIcon);
        return json(o);
    }

    private Reply activate(Map<String, JsonObject> choices, JsonObject request, String caller) {
        lastActivation = request.deepCopy();
        JsonObject trigger = choices.get(str(request, "TriggerId"));
        if (trigger == null) return activationStatus("TriggerNotFound");
        if (trigger.has("securityCode") && !str(trigger, "securityCode").equals(str(request, "SecurityCode"))) {
            return activationStatus("IncorrectSecurityCode");
        }

        Instance instance = new Instance();
        instance.id = UUID.randomUUID().toString();
        instance.trigger = trigger;
        instance.title = str(request, "Title").isEmpty() ? str(trigger, "name") : str(request, "Title");
        instance.body = str(request, "Body").isEmpty() ? str(trigger, "message") : str(request, "Body");
        instance.callerId = caller;
        instance.sentAt = new Date();
        instance.images = strings(request.get("Images"));
        instance.audio = strings(request.get("Audio"));
        for (Device device : devices.values()) instance.recipients.put(device.identifier, device.invitation);
        instances.add(instance);
        return activationStatus("Activated");
    }

    private Reply respond(Device device, JsonObject request) {
        Instance instance = instance(str(request, "NotificationInstanceId"));
        if (instance == null) return status(404);
        JsonObject option = option(instance, request.has("Id") ? request.get("Id").getAsInt() : -1);
        if (option == null) return status(404);
        // A contact's later answer replaces the earlier one and moves to the end
        instance.responses.remove(device.invitation);
        instance.responses.put(device.invitation, request.deepCopy());

        JsonObject o = new JsonObject();
        o.addProperty("Title", instance.title);
        o.addProperty("Body", "Your response \"" + str(option, "text") + "\" was sent to " + organization + ".");
        return json(o);
    }

    private Reply upload(String contentType, byte[] body) {
        String boundary = null;
        for (String param : str(contentType).split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
        }
        if (!str(contentType).startsWith("multipart/form-data") || boundary == null) return status(400);

        JsonArray paths = new JsonArray();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it; search from a virtual CRLF at -2
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int start = at + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) return status(400);
            String type = "application/octet-stream";
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            }
            String path = "uploads/" + UUID.randomUUID() + extension(type);
            media.put(path, new Media(type, Arrays.copyOfRange(body, headersEnd + 4, next)));
            paths.add(path);
            at = next + 2;
        }
        return json(paths);
    }

    private Reply media(String path) {
        if (path.startsWith("notifications/") && path.endsWith(".json")) {
            Instance instance = instance(path.substring(14, path.length() - 5));
            return instance == null ? status(404) : json(notificationJson(instance));
        }
        Media file = media.get(path);
        return file == null ? status(404) : new Reply(200, file.type, file.bytes);
    }

    //region Answers built from an instance
    private JsonObject notificationJson(Instance instance) {
        JsonObject o = new JsonObject();
        o.addProperty("instanceID", instance.id);
        o.addProperty("title", instance.title);
        o.addProperty("body", instance.body);
        o.addProperty("callerID", instance.callerId);
        o.addProperty("sentAt", date(instance.sentAt));
        o.add("images", gson.toJsonTree(instance.images));
        o.add("audio", gson.toJsonTree(instance.audio));
        JsonArray inputs = new JsonArray();
        for (JsonElement e : instance.trigger.getAsJsonArray("responses")) {
            JsonObject option = e.getAsJsonObject();
            JsonObject input = new JsonObject();
            input.addProperty("Text", str(option, "text"));
            input.addProperty("Id", option.get("id").getAsInt());
            input.addProperty("AllowLocation", option.get("allowLocation").getAsBoolean());
            input.addProperty("AllowText", option.get("allowText").getAsBoolean());
            inputs.add(input);
        }
        o.add("inputs", inputs);
        return o;
    }

    private JsonObject resultDetail(Instance instance) {
        JsonObject o = new JsonObject();
        o.addProperty("InstanceId", instance.id);
        o.addProperty("Name", instance.title);
        o.addProperty("Site", str(instance.trigger, "site"));
        o.addProperty("SentDate", date(instance.sentAt));

        // Push: a recipient device that listed the instance (or whose contact answered) is a
        // success, one still registered but not yet reached is busy, one unregistered since is an
        // error; a contact with no device at activation is a warning.
        int success = 0, busy = 0, errors = 0;
        for (Map.Entry<String, String> recipient : instance.recipients.entrySet()) {
            Device device = devices.get(recipient.getKey());
            if (instance.pickedUp.contains(recipient.getKey()) || instance.responses.containsKey(recipient.getValue())) success++;
            else if (device == null) errors++;
            else busy++;
        }
        Set<String> reached = new HashSet<>(instance.recipients.values());
        int warnings = 0;
        for (String invitation : contacts.keySet()) if (!reached.contains(invitation)) warnings++;
        JsonObject push = new JsonObject();
        push.addProperty("Busy", busy);
        push.addProperty("Errors", errors);
        push.addProperty("Success", success);
        push.addProperty("Warnings", warnings);
        JsonObject totals = new JsonObject();
        totals.add("Push", push);
        o.add("Totals", totals);

        JsonArray options = new JsonArray();
        for (JsonElement e : instance.trigger.getAsJsonArray("responses")) {
            JsonObject option = e.getAsJsonObject();
            int count = 0;
            for (JsonObject response : instance.responses.values()) {
                if (response.get("Id").getAsInt() == option.get("id").getAsInt()) count++;
            }
            options.add(summary(str(option, "text"), count, option.get("emergency").getAsBoolean()));
        }
        options.add(summary("No Response", contacts.size() - instance.responses.size(), false));
        o.add("ResponseOptions", options);

        JsonArray responses = new JsonArray();
        for (Map.Entry<String, JsonObject> e : instance.responses.entrySet()) {
            JsonObject response = e.getValue();
            String text = str(option(instance, response.get("Id").getAsInt()), "text");
            String message = str(response, "Message");
            JsonObject r = new JsonObject();
            r.addProperty("Name", str(contacts.get(e.getKey()), "name"));
            r.addProperty("Response", message.isEmpty() ? text : text + ": " + message);
            String[] coordinates = str(response, "Coordinates").split(",");
            Double latitude = null, longitude = null;
            if (coordinates.length == 2) {
                try {
                    latitude = Double.valueOf(coordinates[0].trim());
                    longitude = Double.valueOf(coordinates[1].trim());
                } catch (NumberFormatException ex) {
                    latitude = longitude = null;
                }
            }
            r.add("Latitude", latitude == null ? JsonNull.INSTANCE : gson.toJsonTree(latitude));
            r.add("Longitude", longitude == null ? JsonNull.INSTANCE : gson.toJsonTree(longitude));
            responses.add(r);
        }
        o.add("Responses", responses);
        return o;
    }

    private String instanceStatus(Instance instance) {
        if (instance.responses.size() == contacts.size()) return "Completed";
        return instance.recipients.isEmpty() ? "NoRecipients" : "InProgress";
    }

    private static JsonObject summary(String name, int count, boolean emergency) {
        JsonObject o = new JsonObject();
        o.addProperty("Name", name);
        o.addProperty("Count", count);
        o.addProperty("Emergency", emergency);
        return o;
    }

    private JsonObject option(Instance instance, int id) {
        for (JsonElement e : instance.trigger.getAsJsonArray("responses")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private Instance instance(String id) {
        for (Instance instance : instances) if (instance.id.equals(id)) return instance;
        return null;
    }
    //endregion

    private static JsonArray triggerList(Map<String, JsonObject> choices) {
        JsonArray list = new JsonArray();
        for (JsonObject t : choices.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", str(t, "id"));
            o.addProperty("Name", str(t, "name"));
            o.addProperty("Icon", str(t, "icon"));
            o.addProperty("Site", str(t, "site"));
            o.addProperty("AllowText", t.get("allowText").getAsBoolean());
            o.addProperty("AllowImages", t.get("allowImages").getAsBoolean());
            o.addProperty("AllowAudio", t.get("allowAudio").getAsBoolean());
            o.addProperty("AllowLocation", t.get("allowLocation").getAsBoolean());
            o.addProperty("RequireSecurityCode", t.has("securityCode"));
            list.add(o);
        }
        return list;
    }

    //region Helpers
    private Reply json(JsonElement element) {
        return new Reply(200, JSON_TYPE, gson.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private Reply activationStatus(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        return json(o);
    }

    private static Reply status(int code) {
        return new Reply(code, "text/plain", new byte[0]);
    }

    private static JsonElement parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static String str(String value) {
        return value == null ? "" : value;
    }

    private static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonElement array) {
        List<String> list = new ArrayList<>();
        if (array != null && array.isJsonArray()) for (JsonElement e : array.getAsJsonArray()) list.add(e.getAsString());
        return list;
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String extension(String type) {
        switch (type.toLowerCase()) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "audio/x-wav": case "audio/wav": return ".wav";
            default: return ".bin";
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A 16x16 PNG of one RGB colour (the seeded icons). */
    private static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 16; y++) {
                    z.write(0);
                    for (int x = 0; x < 16; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
    //endregion
}
