// Stand-in for the company's REST API, used by tests and local runs.
// It serves the catalogue from stubs/api/data.json (system property api.data) and the static
// files from stubs/api/files (system property api.files). Registered clients and contact
// messages are kept in memory only. Every returned URL is built from the request's Host header.
package companyapi;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final int PAGE_SIZE = 4;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Contact messages received: name, email, mobile, subject and body of each. */
    public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Map<String, String>> clients = new ConcurrentHashMap<>(); // token -> fields
    private final AtomicInteger nextClientId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Path filesDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public ApiServer(int port) throws IOException {
        Path dataPath = Paths.get(System.getProperty("api.data", "stubs/api/data.json"));
        data = JsonParser.parseString(Files.readString(dataPath, UTF_8)).getAsJsonObject();
        filesDir = Paths.get(System.getProperty("api.files", "stubs/api/files")).normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Registers a client and returns its new token, or null when a field is empty. */
    public String createClient(String name, String organisation, String mobile) {
        if (isBlank(name) || isBlank(organisation) || isBlank(mobile)) {
            return null;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        clients.put(token, Map.of("id", String.valueOf(nextClientId.getAndIncrement()),
                "name", name, "organisation", organisation, "mobile", mobile));
        return token;
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Company API stand-in at http://127.0.0.1:" + api.port() + "/");
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring(7));
            } else if (path.matches("/fa/alerts/webview/\\d{1,9}")) {
                JsonObject alert = byId("alerts", Integer.parseInt(path.substring(19)));
                html(ex, alert == null ? 404 : 200, alert == null ? "یافت نشد" : str(alert, "title"),
                        str(alert, "content"));
            } else if (path.matches("/fa/products/pdf/\\d{1,9}/.*")) {
                String[] parts = path.split("/", 6);
                JsonObject product = byId("products", Integer.parseInt(parts[4]));
                String title = product == null ? "یافت نشد" : "فایل PDF محصول " + str(product, "code");
                String link = "<a href=\"" + base(ex) + "files/catalog.pdf\">دریافت فایل PDF</a>";
                html(ex, product == null ? 404 : 200, title,
                        product == null ? "" : "<p>" + escape(parts[5]) + "</p><p>" + link + "</p>");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            }
        } catch (IllegalArgumentException e) {
            json(ex, 400, obj("message", "درخواست نامعتبر است"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, obj("message", "خطای داخلی سرور"));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route) throws IOException {
        Headers headers = ex.getRequestHeaders();
        String method = ex.getRequestMethod();
        if (!str(data, "apikey").equals(headers.getFirst("apikey"))) {
            json(ex, 403, obj("message", "کلید دسترسی نامعتبر است"));
            return;
        }
        if (!(method.equals("POST") && route.equals("clients/create")) && !clients.containsKey(bearer(headers))) {
            json(ex, 401, obj("message", "ابتدا باید ثبت‌نام کنید"));
            return;
        }
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String base = base(ex);
        JsonObject out = null;
        if (method.equals("POST")) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            if (route.equals("clients/create")) {
                out = registerClient(form);
            } else if (route.equals("contact/create")) {
                out = contact(form);
            }
        } else if (method.equals("GET")) {
            int page = Math.max(1, intParam(query, "page", 1));
            switch (route) {
                case "home" -> out = home(base);
                case "categories" -> out = categories(intParam(query, "CategoriesSearch[parent_id]", 0), base);
                case "products" -> out = products(query, page, base);
                case "search" -> out = search(query.getOrDefault("ProductsSearch[code]", ""), page, base);
                case "alerts" -> out = paged(articles("alerts", 0, base), page, base + "api/alerts?page=", "", true);
                case "post-categories" -> out = postCategories();
                case "posts" -> {
                    int category = intParam(query, "PostsSearch[category_id]", 0);
                    out = paged(articles("posts", category, base), page,
                            base + "api/posts?PostsSearch%5Bcategory_id%5D=" + category + "&page=", "", true);
                }
                default -> out = route.matches("products/\\d{1,9}")
                        ? product(Integer.parseInt(route.substring(9)), base) : null;
            }
        }
        json(ex, out == null ? 404 : 200, out == null ? obj("message", "یافت نشد") : out);
    }

    // ---- endpoints ----

    private JsonObject home(String base) {
        JsonObject newest = list("alerts").stream().max(Comparator.comparingInt(ApiServer::id)).orElse(null);
        JsonObject out = categories(0, base);
        out.add("alert", newest == null ? new JsonObject() : article(newest, base));
        out.add("settings", data.get("settings"));
        out.add("version", data.get("version"));
        return out;
    }

    private JsonObject categories(int parentId, String base) {
        JsonArray items = new JsonArray();
        for (JsonObject c : list("categories")) {
            if (c.get("parent_id").getAsInt() == parentId) {
                String pdf = str(c, "pdf");
                boolean parent = list("categories").stream()
                        .anyMatch(child -> child.get("parent_id").getAsInt() == id(c));
                String type = parent ? "parent" : pdf.isEmpty() ? "products" : "pdf";
                items.add(obj("id", id(c), "title", str(c, "title"), "image", base + str(c, "image"),
                        "pdf", pdf.isEmpty() ? "" : base + pdf, "type", type));
            }
        }
        return obj("items", items);
    }

    private JsonObject products(Map<String, String> query, int page, String base) {
        int categoryId = intParam(query, "ProductsSearch[category_id]", 0);
        JsonObject labels = data.getAsJsonObject("filters");
        List<JsonObject> inCategory = new ArrayList<>(list("products"));
        inCategory.removeIf(p -> p.get("category_id").getAsInt() != categoryId);

        // For each filter key: "" first, then the category's values in order of first appearance.
        JsonObject filters = new JsonObject();
        for (String key : labels.keySet()) {
            JsonObject values = obj("", "");
            for (JsonObject p : inCategory) {
                String value = detail(p, key);
                if (value != null) {
                    values.addProperty(value, value);
                }
            }
            if (values.size() > 1) {
                filters.add(key, obj("label", str(labels, key), "items", values));
            }
        }

        // Apply the chosen filters in request order and build the link the same way the app does.
        StringBuilder link = new StringBuilder(base + "api/products?ProductsSearch%5Bcategory_id%5D=" + categoryId);
        List<JsonObject> matching = new ArrayList<>(inCategory);
        for (Map.Entry<String, String> param : query.entrySet()) {
            String name = param.getKey();
            String value = param.getValue();
            String key = name.startsWith("ProductsSearch[") && name.endsWith("]")
                    ? name.substring(15, name.length() - 1) : "";
            if (labels.has(key) && !value.isEmpty()) {
                matching.removeIf(p -> !value.equals(detail(p, key)));
                link.append("&ProductsSearch%5B").append(key).append("%5D=").append(linkValue(value));
            }
        }

        List<JsonObject> items = new ArrayList<>();
        for (JsonObject p : matching) {
            items.add(obj("id", id(p), "code", str(p, "code"), "h_plan", base + str(p, "h_plan"),
                    "c_plan", base + str(p, "c_plan"), "details", GSON.toJson(p.get("details"))));
        }
        JsonObject out = paged(items, page, link + "&page=", "&", false);
        out.add("filters", filters);
        return out;
    }

    private JsonObject product(int productId, String base) {
        JsonObject p = byId("products", productId);
        if (p == null) {
            return null;
        }
        JsonArray images = new JsonArray();
        p.getAsJsonArray("images").forEach(image -> images.add(base + image.getAsString()));
        JsonArray attributes = new JsonArray();
        attributes.add(obj("label", "کد محصول", "value", str(p, "code")));
        attributes.add(obj("label", "دسته‌بندی", "value", categoryTitle(p)));
        JsonObject labels = data.getAsJsonObject("filters");
        for (String key : p.getAsJsonObject("details").keySet()) {
            attributes.add(obj("label", labels.has(key) ? str(labels, key) : key, "value", detail(p, key)));
        }
        JsonObject model = obj("h_plan", base + str(p, "h_plan"), "c_plan", base + str(p, "c_plan"), "images", images);
        return obj("model", model, "attributes", attributes);
    }

    private JsonObject search(String code, int page, String base) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject p : list("products")) {
            if (str(p, "code").toLowerCase(Locale.ROOT).contains(code.toLowerCase(Locale.ROOT))) {
                items.add(obj("id", id(p), "code", str(p, "code"), "category_title", categoryTitle(p)));
            }
        }
        String prefix = base + "api/search?ProductsSearch%5Bcode%5D=" + linkValue(code) + "&page=";
        return paged(items, page, prefix, "&", false);
    }

    private JsonObject postCategories() {
        JsonArray items = new JsonArray();
        for (JsonObject c : list("post_categories")) {
            items.add(obj("id", id(c), "category", str(c, "category"), "count", articles("posts", id(c), "").size()));
        }
        return obj("items", items);
    }

    private JsonObject registerClient(Map<String, String> form) {
        String token = createClient(form.get("Clients[name]"), form.get("Clients[organisation]"),
                form.get("Clients[mobile]"));
        if (token == null) {
            return obj("status", "false", "message", "لطفاً نام، سازمان و شماره‌ی موبایل را وارد کنید");
        }
        return obj("status", "true", "message", "ثبت‌نام با موفقیت انجام شد",
                "id", Integer.parseInt(clients.get(token).get("id")), "token", token);
    }

    private JsonObject contact(Map<String, String> form) {
        if (isBlank(form.get("ContactForm[body]"))) {
            return obj("status", "false", "message", "لطفاً متن پیام را وارد کنید");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : List.of("name", "email", "mobile", "subject", "body")) {
            fields.put(field, form.getOrDefault("ContactForm[" + field + "]", ""));
        }
        messages.add(fields);
        return obj("status", "true", "message", "پیام شما با موفقیت ارسال شد");
    }

    // ---- helpers ----

    /** Alerts, or posts of one category (0 = all), newest first, in the shape the app reads. */
    private List<JsonObject> articles(String name, int categoryId, String base) {
        return list(name).stream()
                .filter(a -> categoryId == 0 || a.get("category_id").getAsInt() == categoryId)
                .sorted((a, b) -> id(b) - id(a)).map(a -> article(a, base)).toList();
    }

    private static JsonObject article(JsonObject a, String base) {
        return obj("id", id(a), "title", str(a, "title"), "image", base + str(a, "image"),
                "thumbnail", base + str(a, "thumbnail"), "content", str(a, "content"));
    }

    /**
     * One page of items with paging info; page URLs are prefix + page + suffix. The REST style
     * (alerts, posts) has _meta and _links {self: {href}, next}, the other meta and pagination {self, next}.
     */
    private static JsonObject paged(List<JsonObject> all, int page, String prefix, String suffix, boolean rest) {
        int pageCount = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray items = new JsonArray();
        for (long i = (long) (page - 1) * PAGE_SIZE; i < Math.min(all.size(), (long) page * PAGE_SIZE); i++) {
            items.add(all.get((int) i));
        }
        String self = prefix + page + suffix;
        JsonObject links = rest ? obj("self", obj("href", self)) : obj("self", self);
        if (page < pageCount) {
            links.addProperty("next", prefix + (page + 1) + suffix);
        }
        return obj("items", items, rest ? "_meta" : "meta", obj("currentPage", page, "pageCount", pageCount),
                rest ? "_links" : "pagination", links);
    }

    /** Parses a form-encoded query or body, keeping the order of the keys. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        String value = params.getOrDefault(name, "").trim();
        return value.matches("\\d{1,9}") ? Integer.parseInt(value) : fallback;
    }

    /** A filter value written into a URL the way the app writes it. */
    private static String linkValue(String value) {
        return URLEncoder.encode(value, UTF_8).replace("+", "%20");
    }

    private static String bearer(Headers headers) {
        String auth = headers.getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        data.getAsJsonArray(name).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private JsonObject byId(String name, int id) {
        return list(name).stream().filter(o -> id(o) == id).findFirst().orElse(null);
    }

    private String categoryTitle(JsonObject product) {
        return str(byId("categories", product.get("category_id").getAsInt()), "title");
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String detail(JsonObject product, String key) {
        JsonObject details = product.getAsJsonObject("details");
        return details.has(key) ? details.get(key).getAsString() : null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Builds a JSON object from alternating keys and values (strings, numbers or JSON elements). */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], value instanceof JsonElement e ? e : GSON.toJsonTree(value));
        }
        return o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- responses ----

    private void file(HttpExchange ex, String name) throws IOException {
        Path file = filesDir.resolve(name).normalize();
        if (name.contains("/") || !file.startsWith(filesDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
                + "<title>" + escape(title) + "</title></head>\n<body><h1>" + escape(title) + "</h1>\n"
                + body + "\n</body></html>\n";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
