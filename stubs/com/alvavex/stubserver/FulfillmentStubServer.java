// Stand-in for the publisher's fulfilment ("service plus") server, which cannot be had here. It
// serves, on 127.0.0.1 below /v1/, the REST paths of com.alvavex.fulfillmentkit.BackendService,
// each answer computed from the data folder it holds (data/ beside this file): config.json,
// library.json, subscriptions.json, folders.json, categories.json, languages.json, rss.xml (the
// Latest stories feed, at /v1/rss) and issues/<id>/{issue.json, cover.png, content}; an issue's archive (.mib) is zipped from its
// content folder on request (whole, or the byte range asked), also at /v5/issues/<id>/content for the old reader's migration; a content
// that is a file (a PDF or video issue's) is served as it is. "{base}" in the data becomes the server's API base URL. POSTs are
// recorded (see getRequests); purchases verify only when a test accepted their receipt, and an issue whose
// Google product a verified receipt names is entitled from then on.
// Below the root it also stands in for the brand's sign-in server (OAuth / OpenID, data/signin.json):
// the authorize page sends the browser on to the redirect URI with the code, the token endpoints
// trade that code (or the refresh token) for tokens, user info and the consultant's role answer only
// the access token issued here (else 401). Its initial page (login/initial_page) is a sign-in form
// for the "accounts" (e-mail: password) of signin.json: a good sign-in is sent on to login/done with
// a new session and the name of the header that carries it ("session_header"), a wrong one gets the
// form again with a message; "access" answers revoked for a session not issued here. "{host}" in the
// data becomes http://127.0.0.1:<port>/.
package com.alvavex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FulfillmentStubServer {
    /** The data folder in the source tree, relative to the project root. */
    public static final String DATA = "stubs/com/alvavex/stubserver/data";

    private final HttpServer server;
    private final File data;
    private final Gson gson = new Gson();
    private final List<String> requests = new ArrayList<>();
    private final Set<String> acceptedReceipts = new HashSet<>();
    private final Set<String> boughtProducts = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();

    /** @param port the port to listen on, 0 for any free one. */
    public FulfillmentStubServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.createContext("/v5/issues/", exchange -> {
            try {
                File content = new File(data, "issues/" + exchange.getRequestURI().getPath().split("/")[3] + "/content");
                if (content.exists()) sendRange(exchange, "application/zip", content(content));
                else send(exchange, 404, "text/plain", new byte[0]);
            } finally {
                exchange.close();
            }
        });
        server.createContext("/", this::signIn);
    }

    public static void main(String[] args) throws IOException {
        FulfillmentStubServer server = new FulfillmentStubServer(
                args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : DATA)).start();
        System.out.println("Fulfilment server stand-in at " + server.getBaseUrl());
    }

    public FulfillmentStubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API base, e.g. http://127.0.0.1:8765/v1/ (service_plus_url + brand_api_version + "/"). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/v1/";
    }

    /** Lets purchases whose receipt (Google purchase JSON or Amazon receipt) is this one verify. */
    public synchronized void acceptReceipt(String receipt) {
        acceptedReceipts.add(receipt);
    }

    /** The POSTs taken so far, each as "<path> <body>". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/v1/".length());
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    requests.add(path + " " + body);
                }
                post(exchange, path, body);
            } else {
                get(exchange, path.split("/"), query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void get(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
        switch (path[0]) {
            case "config": json(exchange, read("config.json")); return;
            case "library": json(exchange, library(query.get("role"))); return;
            case "access":
                // Revoked for a session that the initial page did not issue.
                JsonObject access = new JsonObject();
                synchronized (this) {
                    access.addProperty("access_revoked", !sessions.contains(query.get("session_token")));
                }
                json(exchange, access);
                return;
            case "languages": json(exchange, read("languages.json")); return;
            case "rss": send(exchange, 200, "application/rss+xml", Files.readAllBytes(new File(data, "rss.xml").toPath())); return;
            case "folders":
                JsonObject folders = new JsonObject();
                folders.add("folders", read("folders.json"));
                json(exchange, folders);
                return;
            case "categories":
                JsonObject categories = read("categories.json").getAsJsonObject();
                if (path.length > 1 && "new".equals(path[1])) {
                    // The new-style list: only categories that hold an issue.
                    JsonArray withIssues = new JsonArray();
                    for (JsonElement category : categories.getAsJsonArray("categories")) {
                        if (category.getAsJsonObject().getAsJsonArray("issue_ids").size() > 0) withIssues.add(category);
                    }
                    categories = new JsonObject();
                    categories.add("categories", withIssues);
                }
                json(exchange, categories);
                return;
            case "subscriptions":
                JsonArray subscriptions = new JsonArray();
                Set<String> wanted = ids(path[1]);
                for (JsonElement subscription : read("subscriptions.json").getAsJsonArray()) {
                    if (wanted.contains(subscription.getAsJsonObject().get("id").getAsString())) subscriptions.add(subscription);
                }
                json(exchange, subscriptions);
                return;
            case "issues":
                if (path.length == 2) {
                    JsonArray issues = new JsonArray();
                    for (String id : ids(path[1])) {
                        if (new File(data, "issues/" + id + "/issue.json").isFile()) issues.add(issue(id));
                    }
                    json(exchange, issues);
                    return;
                }
                File issueDir = new File(data, "issues/" + path[1]);
                if ("cover.png".equals(path[2]) && new File(issueDir, "cover.png").isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(new File(issueDir, "cover.png").toPath()));
                    return;
                }
                if ("content.mib".equals(path[2]) && new File(issueDir, "content").exists()) {
                    sendRange(exchange, "application/zip", content(new File(issueDir, "content")));
                    return;
                }
                break;
            default:
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private void post(HttpExchange exchange, String path, String body) throws IOException {
        if (path.equals("purchases/google") || path.startsWith("purchases/amazon/")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonElement receipt = request.has("google_receipt") ? request.get("google_receipt") : request.get("receipt");
            boolean accepted;
            synchronized (this) {
                accepted = receipt != null && acceptedReceipts.contains(receipt.getAsString());
                if (accepted && request.has("google_receipt")) {
                    boughtProducts.add(JsonParser.parseString(receipt.getAsString()).getAsJsonObject().get("productId").getAsString());
                }
            }
            send(exchange, accepted ? 201 : 403, "text/plain", new byte[0]);
        } else if (path.equals("user_reports") || path.equals("publication_reports")) {
            json(exchange, JsonParser.parseString("{\"message\":\"saved\"}"));
        } else {
            send(exchange, 201, "text/plain", new byte[0]);
        }
    }

    /** library.json plus the ids of the issues held: all available (a folder without issue.json too), those marked entitled, those in no folder. */
    private JsonElement library(String role) throws IOException {
        JsonObject library = read("library.json").getAsJsonObject();
        JsonArray available = new JsonArray();
        JsonArray entitled = new JsonArray();
        JsonArray unmapped = new JsonArray();
        Set<Long> inFolders = new HashSet<>();
        collectIssueIds(read("folders.json"), inFolders);
        for (String id : issueIds()) {
            JsonObject issue = new File(data, "issues/" + id + "/issue.json").isFile() ? read("issues/" + id + "/issue.json").getAsJsonObject() : null;
            // An issue with "roles" is only in the library of those roles (asked as library?role=).
            JsonElement roles = issue == null ? null : issue.get("roles");
            if (roles != null && (role == null || !roles.getAsJsonArray().contains(new JsonPrimitive(role)))) continue;
            long issueId = Long.parseLong(id);
            available.add(issueId);
            if (issue != null) {
                JsonElement google = issue.getAsJsonObject("product_identifiers").get("google");
                boolean bought;
                synchronized (this) {
                    bought = google != null && boughtProducts.contains(google.getAsString());
                }
                if (issue.get("entitled").getAsBoolean() || bought) entitled.add(issueId);
            }
            if (!inFolders.contains(issueId)) unmapped.add(issueId);
        }
        library.add("available_issues", available);
        library.add("entitlements", entitled);
        library.add("unmapped_issue_ids", unmapped);
        return library;
    }

    /** The sign-in server: authorize page, token, user info and role endpoints. */
    private void signIn(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            JsonObject signIn = read("signin.json").getAsJsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.length == 2 && path[0].equals("login") && path[1].equals("initial_page")) {
                initialPage(exchange, signIn);
            } else if (path.length == 2 && path[0].equals("login") && path[1].equals("done")) {
                send(exchange, 200, "text/html", "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (Arrays.asList(path).contains("authorize")) {
                String state = query.get("state");
                // Sends the browser straight on with the fixed code from signin.json, without
                // asking anyone to sign in and whatever client_id, scope or response_type it was
                // given, unlike an OAuth authorization server, which first signs the user in.
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code="
                        + signIn.get("code").getAsString() + (state == null ? "" : "&state=" + state));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.length == 2 && path[1].equals("token") || path.length == 3 && path[1].equals("oauth") && path[2].equals("token")) {
                Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonObject tokens = signIn.getAsJsonObject(path[0].equals("openid") ? "openid" : "oauth");
                // Only the grant type and the code or refresh token are compared: no client
                // credentials or redirect URI are checked, and the same code is granted every
                // time, unlike OAuth, where a code is good for one use.
                boolean granted = "authorization_code".equals(form.get("grant_type")) ? signIn.get("code").getAsString().equals(form.get("code"))
                        : tokens.get("refresh_token").getAsString().equals(form.get("refresh_token"));
                if (granted) json(exchange, tokens);
                else send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 2 && path[1].equals("userinfo") || path.length > 3 && path[1].equals("Partners")) {
                // Only for an access token issued here: OpenID's as a bearer, OAuth's as the id of its MAC header.
                boolean issued = auth != null && (auth.equals("Bearer " + signIn.getAsJsonObject("openid").get("access_token").getAsString())
                        || auth.startsWith("MAC id=\"" + signIn.getAsJsonObject("oauth").get("access_token").getAsString() + "\""));
                // Only the token id at the start of a MAC header is compared; its nonce and mac
                // over the request go unchecked, unlike a MAC-token server, which verifies them on
                // every request.
                if (issued) json(exchange, signIn.get(path[1].equals("userinfo") ? "user_info" : "role"));
                else send(exchange, 401, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The initial page's sign-in form, posted to itself; a good sign-in is sent on with a new session. */
    private void initialPage(HttpExchange exchange, JsonObject signIn) throws IOException {
        String message = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonElement password = signIn.getAsJsonObject("accounts").get(String.valueOf(form.get("email")));
            if (password != null && password.getAsString().equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                synchronized (this) {
                    sessions.add(session);
                }
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + getPort() + "/login/done?session_token=" + session
                        + "&session_token_key=" + URLEncoder.encode(signIn.get("session_header").getAsString(), StandardCharsets.UTF_8));
                send(exchange, 302, "text/plain", new byte[0]);
                return;
            }
            message = "<p>Wrong e-mail address or password.</p>";
        }
        String page = "<html><body><form method=\"post\">" + message + "<input name=\"email\" type=\"email\">"
                + "<input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void collectIssueIds(JsonElement folders, Set<Long> ids) {
        for (JsonElement folder : folders.getAsJsonArray()) {
            for (JsonElement id : folder.getAsJsonObject().getAsJsonArray("issue_ids")) ids.add(id.getAsLong());
            if (folder.getAsJsonObject().has("sub_folders")) collectIssueIds(folder.getAsJsonObject().get("sub_folders"), ids);
        }
    }

    private JsonObject issue(String id) throws IOException {
        JsonObject issue = read("issues/" + id + "/issue.json").getAsJsonObject();
        issue.addProperty("id", Long.parseLong(id));
        issue.addProperty("mib_id", Integer.parseInt(id));
        issue.addProperty("content_id", Integer.parseInt(id));
        issue.addProperty("content_url", getBaseUrl() + "issues/" + id + "/content.mib");
        return issue;
    }

    private TreeSet<String> issueIds() {
        String[] names = new File(data, "issues").list();
        return new TreeSet<>(names == null ? List.of() : Arrays.asList(names));
    }

    private static Set<String> ids(String csv) {
        return new HashSet<>(Arrays.asList(URLDecoder.decode(csv, StandardCharsets.UTF_8).split(",")));
    }

    private JsonElement read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", getBaseUrl()).replace("{host}", "http://127.0.0.1:" + getPort() + "/"));
    }

    /** An issue's content: a folder zipped, a file as it is. */
    private static byte[] content(File content) throws IOException {
        return content.isFile() ? Files.readAllBytes(content.toPath()) : zip(content.toPath());
    }

    /** The folder as a zip archive, entries relative to it. */
    private static byte[] zip(Path root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void json(HttpExchange exchange, JsonElement answer) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** A "Range: bytes=a-b" (or "bytes=-n", the last n) request gets 206 and that part, as remote zip readers ask. */
    private static void sendRange(HttpExchange exchange, String type, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, type, body);
            return;
        }
        String[] r = range.substring("bytes=".length()).split("-", -1);
        int from = r[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
        int to = r[0].isEmpty() || r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        // Serves one range only; the whole body goes out with 200 when Range is missing or not in
        // bytes.
        send(exchange, 206, type, Arrays.copyOfRange(body, from, to + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
