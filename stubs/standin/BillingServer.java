// Stand-in for the billing service's servers (login, secure and store hosts), which cannot be had
// here: one small HTTP server on 127.0.0.1 with their endpoints, its state in memory and its
// catalog from catalog.json beside it. Point the library at it with the system property
// privonor.server.url = getUrl(). It answers unpaid: an invoice keeps its first status until a
// test's own call to setPaid or setCanceled.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingServer {
    /** Invoice status codes of the paystation, 1-based. */
    private static final int STATUS_CREATED = 1;
    private static final int STATUS_DONE = 2;
    private static final int STATUS_CANCELED = 4;

    private static final Pattern STORE_PATH = Pattern.compile("/api/v2/project/([^/]+)/(.+)");
    private static final Pattern PAYMENT_PATH = Pattern.compile("payment/item/([^/]+)");
    private static final Pattern PURCHASE_PATH = Pattern.compile("user/purchases/([^/]+)(?:/(consume|acknowledge))?");

    private final HttpServer httpServer;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final byte[] signingKey = new byte[32];
    private final Map<String, List<String>> tokensByDevice = new HashMap<>();
    private final Set<String> revokedTokens = new HashSet<>();
    private final Map<String, Invoice> invoicesByAccessToken = new HashMap<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private long nextInvoiceId = 1;
    private long nextOrderId = 1000;

    private static final class Invoice {
        final long id;
        final String projectId;
        final String user;
        final String sku;
        final JSONObject request;
        int status = STATUS_CREATED;
        Order order;

        Invoice(long id, String projectId, String user, String sku, JSONObject request) {
            this.id = id;
            this.projectId = projectId;
            this.user = user;
            this.sku = sku;
            this.request = request;
        }
    }

    private static final class Order {
        final long id;
        final Invoice invoice;
        final long purchaseTime = System.currentTimeMillis();
        boolean acknowledged;
        boolean consumed;

        Order(long id, Invoice invoice) {
            this.id = id;
            this.invoice = invoice;
        }
    }

    private BillingServer(HttpServer httpServer) throws IOException, JSONException {
        this.httpServer = httpServer;
        new SecureRandom().nextBytes(signingKey);
        try (InputStream in = BillingServer.class.getResourceAsStream("catalog.json")) {
            final var items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                catalog.put(items.getJSONObject(i).getString("sku"), items.getJSONObject(i));
            }
        }
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            final var thread = new Thread(runnable, "billing-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static BillingServer start() throws IOException, JSONException {
        final var server = new BillingServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        server.httpServer.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The user has paid the invoice of this access token: its order is created. */
    public synchronized void setPaid(String accessToken) {
        final var invoice = invoiceOf(accessToken);
        invoice.status = STATUS_DONE;
        invoice.order = new Order(nextOrderId++, invoice);
        orders.put(invoice.order.id, invoice.order);
    }

    /** The user has cancelled the invoice of this access token. */
    public synchronized void setCanceled(String accessToken) {
        invoiceOf(accessToken).status = STATUS_CANCELED;
    }

    private Invoice invoiceOf(String accessToken) {
        final var invoice = invoicesByAccessToken.get(accessToken);
        if (invoice == null) throw new IllegalArgumentException("No invoice with the access token " + accessToken);
        return invoice;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            synchronized (this) {
                response = route(exchange);
            }
        } catch (Exception e) {
            response = error(500, e.toString());
        }
        final var bytes = response.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static final class Response {
        final int code;
        final JSONObject body;

        Response(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private Response route(HttpExchange exchange) throws Exception {
        final var method = exchange.getRequestMethod();
        final var path = exchange.getRequestURI().getPath();
        final var query = queryOf(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("/api/login/device/android")) {
            return deviceLogin(query, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        if (method.equals("GET") && path.equals("/paystation2/api/payments/status")) {
            return orderStatus(query.get("access_token"));
        }
        final Matcher store = STORE_PATH.matcher(path);
        if (!store.matches()) return error(404, "No such endpoint: " + method + " " + path);
        final var projectId = store.group(1);
        final var rest = store.group(2);
        if (method.equals("GET") && rest.equals("items")) {
            return new Response(200, new JSONObject().put("items", new JSONArray(catalog.values())));
        }
        final var user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) return error(401, "A valid bearer token is required.");
        final Matcher payment = PAYMENT_PATH.matcher(rest);
        if (method.equals("POST") && payment.matches()) {
            return createPayment(projectId, user, payment.group(1), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        if (method.equals("GET") && rest.equals("user/purchases")) {
            return purchases(projectId, user, query.get("type"), "1".equals(query.get("history")));
        }
        final Matcher purchase = PURCHASE_PATH.matcher(rest);
        if (purchase.matches() && (method.equals("GET") == (purchase.group(2) == null))) {
            return purchaseAction(projectId, user, purchase.group(1), purchase.group(2));
        }
        return error(404, "No such endpoint: " + method + " " + path);
    }

    private Response deviceLogin(Map<String, String> query, String body) throws Exception {
        final var projectId = query.get("projectId");
        final var deviceId = new JSONObject(body.isEmpty() ? "{}" : body).optString("device_id", "");
        if (projectId == null || projectId.isEmpty()) return error(400, "Missing projectId.");
        if (deviceId.isBlank()) return error(400, "Missing device_id.");
        final var device = projectId + "/" + deviceId;
        final var tokens = tokensByDevice.computeIfAbsent(device, d -> new ArrayList<>());
        if ("1".equals(query.get("with_logout"))) {
            revokedTokens.addAll(tokens);
            tokens.clear();
        }
        final var token = signedJwt(new JSONObject()
                .put("sub", deviceId)
                .put("project", projectId)
                .put("iat", System.currentTimeMillis() / 1000)
                .put("jti", UUID.randomUUID().toString()));
        tokens.add(token);
        return new Response(200, new JSONObject().put("token", token));
    }

    private String signedJwt(JSONObject payload) throws Exception {
        final var encoder = Base64.getUrlEncoder().withoutPadding();
        final var unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        final var mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    /** The `sub` of the bearer JWT's payload, or null without a usable one. */
    private String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        final var token = authorization.substring("Bearer ".length());
        final var parts = token.split("\\.", -1);
        if (parts.length != 3 || revokedTokens.contains(token)) return null;
        try {
            final var payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            final var sub = payload.optString("sub", "");
            return sub.isEmpty() ? null : sub;
        } catch (Exception e) {
            return null;
        }
    }

    private Response orderStatus(String accessToken) throws JSONException {
        final var invoice = accessToken == null ? null : invoicesByAccessToken.get(accessToken);
        if (invoice == null) return error(404, "No invoice with this access token.");
        final var json = new JSONObject().put("invoice_id", invoice.id).put("status", invoice.status);
        if (invoice.order != null) json.put("order_id", invoice.order.id);
        return new Response(200, new JSONObject().put("invoices_data", new JSONArray().put(json)));
    }

    private Response createPayment(String projectId, String user, String sku, String body) throws JSONException {
        if (!catalog.containsKey(sku)) return error(404, "No item with the sku " + sku);
        final var accessToken = UUID.randomUUID().toString().replace("-", "");
        invoicesByAccessToken.put(accessToken, new Invoice(nextInvoiceId++, projectId, user, sku, new JSONObject(body.isEmpty() ? "{}" : body)));
        return new Response(200, new JSONObject().put("token", accessToken));
    }

    private Response purchases(String projectId, String user, String type, boolean history) throws JSONException {
        final var list = new JSONArray();
        for (final var order : orders.values()) {
            if (owns(order, projectId, user) && (history || !order.consumed)
                    && catalog.get(order.invoice.sku).optString("type").equals(type)) {
                list.put(purchaseJson(order));
            }
        }
        return new Response(200, new JSONObject().put("purchases", list));
    }

    /** GET reads the purchase; consume and acknowledge need it unconsumed. */
    private Response purchaseAction(String projectId, String user, String orderIdText, String action) throws JSONException {
        Order order;
        try {
            order = orders.get(Long.parseLong(orderIdText));
        } catch (NumberFormatException e) {
            order = null;
        }
        if (order == null || !owns(order, projectId, user) || (action != null && order.consumed)) {
            return error(404, "The user owns no such purchase: " + orderIdText);
        }
        if (action == null) return new Response(200, purchaseJson(order));
        if (action.equals("consume")) order.consumed = true;
        else order.acknowledged = true;
        return new Response(200, new JSONObject());
    }

    private static boolean owns(Order order, String projectId, String user) {
        return order.invoice.projectId.equals(projectId) && order.invoice.user.equals(user);
    }

    private static JSONObject purchaseJson(Order order) throws JSONException {
        final var json = new JSONObject()
                .put("order_id", order.id)
                .put("sku", order.invoice.sku)
                .put("purchase_time", order.purchaseTime)
                .put("quantity", 1)
                .put("acknowledged", order.acknowledged);
        for (final var key : new String[]{"custom_payload", "obfuscated_account_id", "obfuscated_profile_id"}) {
            if (order.invoice.request.has(key)) json.put(key, order.invoice.request.getString(key));
        }
        return json;
    }

    private static Response error(int code, String description) {
        try {
            return new Response(code, new JSONObject().put("error", new JSONObject()
                    .put("code", code)
                    .put("description", description)
                    .put("details", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> queryOf(String rawQuery) {
        final var query = new HashMap<String, String>();
        if (rawQuery == null) return query;
        for (final var pair : rawQuery.split("&")) {
            final var at = pair.indexOf('=');
            if (at > 0) {
                query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
