/*
 * Sends the client's HTTP requests for order status, device JWTs, the store catalog, payments and
 * purchases, and reports each result as a future holding either an Error or a value. Each call
 * builds a URL through urlBuilder, which honours the server override property, and then passes the
 * request to sendRequest. sendRequest turns OkHttp's asynchronous callback into a
 * CompletableFuture, and parseResponseBody turns the body into a JSONObject. Each caller then maps
 * the response code to a result, handing that mapping step the thread pool's executor. All
 * requests share one OkHttpClient, held in a lazily initialised holder class.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP helpers for order status, JWT and store requests. Every call shares one OkHttpClient, which
 * is created on the first request.
 */
final class Server {
    /**
     * When this system property is set (e.g. `http://127.0.0.1:8080`), every request and the
     * paystation page take their scheme, host and port from it instead of the real hosts.
     */
    static final String SERVER_URL_PROPERTY = "privonor.server.url";

    /**
     * Decoded status of one invoice; completedOrderId is null when the response carries no usable
     * order id.
     */
    public static final class OrderStatusInfo {
        private final InvoicesDataResponse.Status status;
        private final long invoiceId;
        private final Long completedOrderId;

        public OrderStatusInfo(
                InvoicesDataResponse.Status status,
                long invoiceId,
                Long completedOrderId
        ) {
            this.status = status;
            this.invoiceId = invoiceId;
            this.completedOrderId = completedOrderId;
        }

        /**
         * Reads only the first entry of invoices_data and ignores the rest. Every missing or
         * invalid field gives a Left rather than an exception; a thrown error, such as a first
         * entry that is not an object, is caught into a Left as well.
         */
        public static Either<Error, OrderStatusInfo> parse(JSONObject json) {
            try {
                JSONArray invoices = json.optJSONArray("invoices_data");

                if (null == invoices || 0 == invoices.length()) {
                    return Either.left(Error.forMessage("No invoices found in the response."));
                }

                // get the first invoice
                var invoiceJSON = invoices.getJSONObject(0);

                // optLong returns -1 both when the field is missing and when it is not numeric, so
                // either case is rejected here; an actual invoice_id of -1 is rejected too.
                final long invoiceId = invoiceJSON.optLong("invoice_id", -1);
                if (-1 == invoiceId) {
                    return Either.left(Error.forMessage("Missing or invalid `invoice_id`."));
                }

                final InvoicesDataResponse.Status status;
                {
                    // status codes are 1-based indices into Status.values()
                    final var statusCode = invoiceJSON.optInt("status", -1);
                    // The code is 1-based, so a status of 1 selects values()[0]. A status of 0, a
                    // negative value, or values().length + 1 gives null and then a Left.
                    status = statusCode >= 1 && statusCode <= InvoicesDataResponse.Status.values().length
                            ? InvoicesDataResponse.Status.values()[statusCode - 1]
                            : null;

                    if (null == status) {
                        return Either.left(Error.forMessage("Invalid or missing status value: " + statusCode));
                    }
                }

                // Only negative ids are treated as absent: an order_id of 0 is kept as 0L, while a
                // missing field gives -1, then null, so getCompletedOrderId is empty.
                final var completedOrderIdRaw = invoiceJSON.optLong("order_id", -1);
                final Long completedOrderId = completedOrderIdRaw >= 0 ? Long.valueOf(completedOrderIdRaw) : null;

                return Either.right(new OrderStatusInfo(
                        status,
                        invoiceId,
                        completedOrderId
                ));
            } catch (Exception e) {
                return Either.left(Error.forThrowable("Error parsing OrderStatusInfo", e));
            }
        }

        public Optional<Long> getCompletedOrderId() {
            return Optional.ofNullable(completedOrderId);
        }

        public long getInvoiceId() {
            return invoiceId;
        }

        public InvoicesDataResponse.Status getStatus() {
            return status;
        }
    }

    /**
     * The sandbox flag only prefixes the host, and the access token travels as a query parameter.
     * The path runs sendRequest, then parseResponseBody, then either the 404 shortcut or
     * OrderStatusInfo.parse.
     */
    public static CompletableFuture<Either<Error, OrderStatusInfo>> getOrderStatusAsync(AccessToken token, boolean sandbox, ThreadPool threads) {
        final var urlBase = (sandbox ? "sandbox-" : "") + "secure.privonor.com";
        final var url = urlBuilder(urlBase)
                .addPathSegments("paystation2/api/payments/status")
                .addQueryParameter("access_token", token.getToken())
                .build();
        final var request = new Request.Builder()
                .url(url)
                .build();
        final var tag = "GetOrderStatusAsync";
        return FutureUtils.map(
                sendRequest(request, tag),
                status -> {
                    return status.flatMapRight(response -> {
                        // The body is parsed before the code is checked, so a 404 whose body is
                        // not a JSON object ends as a Left from parseResponseBody, not as
                        // CANCELED.
                        return parseResponseBody(response, tag)
                                .flatMapRight(json -> {
                                    // Codes other than 404, error codes included, are handed to
                                    // OrderStatusInfo.parse; an error body without invoices_data
                                    // therefore yields the "No invoices found" Left.
                                    if (response.code() == 404) {
                                        // Special case: an invoice that is not found is reported as CANCELED,
                                        // without checking any other fields.
                                        return Either.right(new OrderStatusInfo(
                                                InvoicesDataResponse.Status.CANCELED,
                                                -1,
                                                -1L
                                        ));
                                    }

                                    return OrderStatusInfo.parse(json);
                                });
                    });
                },
                threads.getExecutorService()
        );
    }

    /**
     * Builds a one-line message from the tag and code, plus the error object's fields when
     * present. For example, tag "JWT request failed", code 401 and no "error" object gives "JWT
     * request failed (code=401)"; an error object lacking a field shows n/a for it.
     */
    private static Error parseErrorResponse(JSONObject json, String tag, int responseCode) {
        final var errorPart = Optional.ofNullable(json.optJSONObject("error"))
                .map(errorJson -> String.format(
                        Locale.getDefault(),
                        ":\n" +
                                "  code=%s\n" +
                                "  description=%s\n" +
                                "  details=%s\n",
                        errorJson.optString("code", "n/a"),
                        errorJson.optString("description", "n/a"),
                        errorJson.optString("details", "n/a")
                ))
                .orElse("");

        final var messageFormatted = String.format(
                Locale.getDefault(),
                "%s (code=%d)%s",
                tag,
                responseCode,
                errorPart
        );

        return Error.forMessage(messageFormatted);
    }

    /**
     * Any failure, whether a missing body, a read error or text that is not a JSON object, is
     * logged and returned as a Left, so callers never see an exception from here. The full body is
     * logged at debug level.
     */
    private static Either<Error, JSONObject> parseResponseBody(Response response, String tag) {
        try {
            if (null == response.body()) {
                Logger.errorD(String.format(
                        Locale.getDefault(),
                        "[%s] Response is empty",
                        tag
                ));
                return Either.left(Error.forMessage("Response body is missing"));
            }

            // the body can only be read once
            final var bodyStr = response.body().string();

            Logger.debug(String.format(
                    Locale.getDefault(),
                    "[%s] Response body:\n%s",
                    tag,
                    bodyStr
            ));

            // The JSONObject constructor throws for text that is not an object, such as a
            // top-level JSON array, and the catch below turns that into a Left.
            return Either.right(new JSONObject(bodyStr));
        } catch (Exception e) {
            Logger.errorD(String.format(
                    Locale.getDefault(),
                    "[%s] Failed to parse response body:\n%s",
                    tag,
                    e
            ));

            return Either.left(Error.forThrowable("Failed to parse response body", e));
        }
    }

    /**
     * Posts the device name and id as JSON, with the project id, a with_logout flag of "1" or "0"
     * and an optional payload as query parameters. A 200 response is read through JWT.parse of its
     * token field; every other code becomes an error through parseErrorResponse.
     */
    public static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
            RequestJWTIdentity identity,
            LoginUuid projectUuid,
            boolean withLogout,
            String payload,
            ThreadPool threads
    ) {
        // Only JSONException is caught; it is returned as an already-completed Left future instead
        // of being thrown to the caller.
        try {
            // build the request body
            final var json = new JSONObject()
                    .put("device", identity.deviceName.name)
                    .put("device_id", identity.deviceId.id);

            final RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.parse("application/json")
            );

            // build the request
            final HttpUrl url = Optional.of(urlBuilder("login.privonor.com"))
                    // build the base
                    .map(urlBuilder -> urlBuilder
                            .addPathSegments("api/login/device/android")
                            .addQueryParameter("projectId", projectUuid.toUuid().toString())
                            .addQueryParameter("with_logout", withLogout ? "1" : "0")
                    )
                    .map(urlBuilder -> Optional.ofNullable(payload)
                            .map(payloadStr -> urlBuilder.addQueryParameter(
                                    "payload",
                                    payloadStr.substring(0, Math.min(payloadStr.length(), 499)) // at most 499 chars
                            ))
                            .orElse(urlBuilder)
                    )
                    // then, build the url
                    .map(HttpUrl.Builder::build)
                    // unwrap
                    .get();
            // The logged URL includes the project id and the truncated payload.
            Logger.debug("JWT request url: " + url);

            final var request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            final var tag = "RequestJWTAsync";

            return FutureUtils.map(
                    sendRequest(request, tag),
                    status -> {
                        return status.flatMapRight(response -> {
                            // parse the response body
                            return parseResponseBody(response, tag)
                                    // check the response code of the parse call
                                    .flatMapRight(jsonResponse -> response.code() == 200
                                            ? JWT.parse(jsonResponse.optString("token"))
                                            : Either.left(parseErrorResponse(jsonResponse, "JWT request failed", response.code())));
                        });
                    },
                    threads.getExecutorService()
            );
        } catch (JSONException e) {
            return FutureUtils.completedAsLeft(Error.forThrowable("Failed to request a JWT", e));
        }
    }

    /**
     * The paystation page that an access token is opened in.
     */
    public static String getPaystationUrl(boolean sandbox) {
        // Uses the same sandbox host choice as getOrderStatusAsync. With the override property
        // set, only the scheme, host and port change, and the paystation4/ path is kept.
        return urlBuilder((sandbox ? "sandbox-" : "") + "secure.privonor.com")
                .addPathSegments("paystation4/")
                .build()
                .toString();
    }

    /**
     * The project's catalog, as product details of the given package.
     */
    public static CompletableFuture<Either<Error, List<ProductDetails>>> getItemsAsync(ProjectId projectId, AuthToken authToken, String packageName, ThreadPool threads) {
        // Passing null for onNotFound makes a 404 an error. readList fails the whole catalog if
        // any single item fails to read.
        final var url = storeUrl(projectId)
                .addPathSegment("items")
                .build();
        return sendStoreRequest(
                userRequest(url, authToken).build(),
                "GetItemsAsync",
                json -> readList(json.optJSONArray("items"), item -> ProductDetails.fromJson(item, packageName)),
                null,
                threads
        );
    }

    /**
     * Creates an unpaid payment of one item; empty when the store has no such item.
     */
    public static CompletableFuture<Either<Error, Optional<AccessToken>>> createPaymentAsync(ProjectId projectId, AuthToken authToken, String sku, JSONObject body, ThreadPool threads) {
        // addPathSegment encodes the sku as one segment, so a slash inside it becomes %2F rather
        // than a new path level.
        final var url = storeUrl(projectId)
                .addPathSegments("payment/item")
                .addPathSegment(sku)
                .build();
        final var request = userRequest(url, authToken)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                .build();
        // A 404 gives Right(Optional.empty()), while a 200 whose token NonEmptyString.of rejects
        // gives a Left.
        return sendStoreRequest(
                request,
                "CreatePaymentAsync",
                json -> Either.ofOptional(
                        NonEmptyString.of(json.optString("token")).map(token -> Optional.of(new AccessToken(token.toString()))),
                        () -> Error.forMessage("Missing `token`.")
                ),
                Optional.empty(),
                threads
        );
    }

    /**
     * The user's paid orders of the type; without history only those not consumed.
     */
    public static CompletableFuture<Either<Error, List<Purchase>>> getPurchasesAsync(ProjectId projectId, AuthToken authToken, String productType, boolean history, ThreadPool threads) {
        // A false history flag omits the parameter entirely rather than sending "0".
        final var urlBuilder = purchasesUrl(projectId)
                .addQueryParameter("type", productType);
        if (history) {
            urlBuilder.addQueryParameter("history", "1");
        }
        return sendStoreRequest(
                userRequest(urlBuilder.build(), authToken).build(),
                "GetPurchasesAsync",
                json -> readList(json.optJSONArray("purchases"), Purchase::fromJson),
                null,
                threads
        );
    }

    /**
     * The user's purchase with this token; empty when the user has none.
     */
    public static CompletableFuture<Either<Error, Optional<Purchase>>> getPurchaseAsync(ProjectId projectId, AuthToken authToken, String purchaseToken, ThreadPool threads) {
        // The purchase token becomes a single encoded path segment below user/purchases.
        final var url = purchasesUrl(projectId)
                .addPathSegment(purchaseToken)
                .build();
        // A Left from Purchase.fromJson passes through unchanged; only a 404 yields the empty
        // Optional.
        return sendStoreRequest(
                userRequest(url, authToken).build(),
                "GetPurchaseAsync",
                json -> Purchase.fromJson(json).mapRight(Optional::of),
                Optional.empty(),
                threads
        );
    }

    /**
     * Posts an action (`consume` or `acknowledge`) on the purchase with this token; false when the
     * user owns no such unconsumed purchase.
     */
    public static CompletableFuture<Either<Error, Boolean>> postPurchaseActionAsync(ProjectId projectId, AuthToken authToken, String purchaseToken, String action, ThreadPool threads) {
        final var url = purchasesUrl(projectId)
                .addPathSegment(purchaseToken)
                .addPathSegment(action)
                .build();
        // OkHttp requires a body for POST, so an empty JSON-typed body is sent.
        final var request = userRequest(url, authToken)
                .post(RequestBody.create("", MediaType.parse("application/json")))
                .build();
        // onOk ignores the JSON content, yet a 200 still needs a body that parses as a JSON
        // object, or the result is a Left. The boxed false is non-null, so a 404 gives
        // Right(false).
        return sendStoreRequest(request, "PurchaseAction(" + action + ")", json -> Either.right(true), false, threads);
    }

    /**
     * Store endpoints all sit under api/v2/project/{projectId}, using ProjectId's toString.
     */
    private static HttpUrl.Builder storeUrl(ProjectId projectId) {
        return urlBuilder("store.privonor.com")
                .addPathSegments("api/v2/project")
                .addPathSegment(projectId.toString());
    }

    private static HttpUrl.Builder purchasesUrl(ProjectId projectId) {
        return storeUrl(projectId)
                .addPathSegments("user/purchases");
    }

    /**
     * The property is read on every call, so setting it at runtime affects later requests. Only
     * the override's scheme, host and port are used, and any path it carries is dropped.
     */
    private static HttpUrl.Builder urlBuilder(String host) {
        final var serverUrl = System.getProperty(SERVER_URL_PROPERTY, "");
        if (serverUrl.isEmpty()) {
            return new HttpUrl.Builder()
                    .scheme("https")
                    .host(host);
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed value; that exception
        // reaches the caller of the request method rather than a Left. An override without a port
        // gets the scheme's default, such as 80 for http.
        final var url = HttpUrl.get(serverUrl);
        return new HttpUrl.Builder()
                .scheme(url.scheme())
                .host(url.host())
                .port(url.port());
    }

    /**
     * The bearer value is built from AuthToken's string form.
     */
    private static Request.Builder userRequest(HttpUrl url, AuthToken authToken) {
        return new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + authToken);
    }

    /**
     * Reads a 200 response with onOk. A 404 gives onNotFound where there is one; every other code
     * goes through parseErrorResponse.
     */
    private static <T> CompletableFuture<Either<Error, T>> sendStoreRequest(Request request, String tag, Function<JSONObject, Either<Error, T>> onOk, T onNotFound, ThreadPool threads) {
        // The steps run in order: a transport failure becomes a Left, then the body must parse as
        // a JSON object, and only then is the code checked. A null onNotFound sends a 404 down the
        // error path.
        return FutureUtils.map(
                sendRequest(request, tag),
                status -> status.flatMapRight(response -> parseResponseBody(response, tag)
                        .flatMapRight(json -> {
                            if (response.code() == 200) {
                                return onOk.apply(json);
                            }
                            if (response.code() == 404 && null != onNotFound) {
                                return Either.right(onNotFound);
                            }
                            // For example, "GetItemsAsync" with code 500 gives "GetItemsAsync
                            // failed (code=500)", followed by the error fields if the body has
                            // them.
                            return Either.left(parseErrorResponse(json, tag + " failed", response.code()));
                        })),
                threads.getExecutorService()
        );
    }

    /**
     * A missing array or any entry that does not read gives a Left.
     */
    private static <T> Either<Error, List<T>> readList(JSONArray array, Function<JSONObject, Either<Error, T>> read) {
        // Entries keep their order, and an empty array gives an empty Right list. Reading stops at
        // the first bad entry: with three entries where the second is not an object, the result is
        // "Invalid list entry." and the third is never read.
        if (null == array) {
            return Either.left(Error.forMessage("Missing list in the response."));
        }
        final var list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final var entry = array.optJSONObject(i);
            final var either = null == entry ? Either.<Error, T>left(Error.forMessage("Invalid list entry.")) : read.apply(entry);
            if (either.isLeft()) {
                return Either.left(either.getLeft());
            }
            list.add(either.getRight());
        }
        return Either.right(list);
    }

    /**
     * OkHttp calls onResponse for any HTTP reply, error codes included, and calls onFailure only
     * for transport errors, so the future completes exactly once with either a Left or the unread
     * Response. That Response's body is consumed later by parseResponseBody.
     */
    private static CompletableFuture<Either<Error, Response>> sendRequest(Request request, String tag) {
        final var future = new CompletableFuture<Either<Error, Response>>();
        getImpl().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.errorD(String.format(
                        Locale.getDefault(),
                        "[%s] Sending a request has failed:\n%s",
                        tag,
                        e
                ));
                final var error = Error.forThrowable("Sending a request has failed", e);
                future.complete(Either.left(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.debug(String.format(
                        Locale.getDefault(),
                        "[%s] Request has succeeded (code=%d)",
                        tag,
                        response.code()
                ));
                future.complete(Either.right(response));
            }
        });
        return future;
    }

    /**
     * The holder idiom creates Impl, and with it the client, on first access; JVM class
     * initialisation ensures this happens once even with concurrent first calls.
     */
    private static Impl getImpl() {
        return InstanceHolder.impl;
    }

    private static class Impl {
        /**
         * One shared client lets every request reuse OkHttp's connection pool and dispatcher
         * threads.
         */
        private final OkHttpClient httpClient = new OkHttpClient.Builder()
                .build();

        public Impl() {}

        public OkHttpClient getHttpClient() {
            return httpClient;
        }
    }

    private static class InstanceHolder {
        public static final Impl impl = new Impl();
    }

}
