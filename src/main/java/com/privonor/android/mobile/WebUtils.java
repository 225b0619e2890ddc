package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.privonor.android.payments.caching.PayStationCache;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A class that provides utility functions for opening URLs in a web browser.
 *
 * <p>The class provides methods to open URLs in the context of an activity and handle the results
 * of the URL opening operation.
 */
public final class WebUtils {

  /**
   * Opens an URL in a web browser.
   *
   * @param context the context. Must be an instance of {@link Activity}, otherwise
   *     {@code onError} is invoked.
   * @param url the URL to open.
   * @param queryParams a list of query parameters to add to the URL.
   * @param onComplete a callback function to be invoked when the URL has been opened. The function
   *     takes an optional {@link QueryResult} object as an argument, which contains information
   *     about the result of the operation.
   * @param onError a callback function to be invoked if an error occurs during the operation.
   *     May be {@code null}.
   */
  public static void openUrl(
      Context context,
      String url,
      List<QueryParam> queryParams,
      Consumer<QueryResult> onComplete,
      Consumer<Error> onError
  ) {
    // If onError is null, errors are dropped silently. onComplete is not null-checked. It runs on
    // the main thread and receives null when the proxy activity closed without a result.
    FutureUtils.ifCompleted(openUrlInternal(context, url, queryParams), either -> either.voidFold(
        error -> {
          if (null == onError) {
            return;
          }
          MainThreadScheduler.schedule(() -> onError.accept(error));
        },
        value -> {
          MainThreadScheduler.schedule(() -> onComplete.accept(value.orElse(null)));
        }
    ));
  }

  /**
   * The future completes only when the proxy activity closes, not when the URL is launched. All
   * work is scheduled on the main thread.
   */
  static CompletableFuture<Either<Error, Optional<QueryResult>>> openUrlInternal(
      Context context,
      String url,
      List<QueryParam> queryParams
  ) {
    final var future = new CompletableFuture<Either<Error, Optional<QueryResult>>>();
    MainThreadScheduler.schedule(() -> {
      try {
        // The check runs inside the scheduled task, so a non-Activity context is reported through
        // the future rather than thrown to the caller.
        if (!(context instanceof Activity)) {
          throw new IllegalArgumentException("Context is not an activity");
        }

        var activity = (Activity) context;
        ProxyActivity.open(activity, new ProxyActivity.IListener() {
          @Override
          public void onProxyActivityOpened(Activity activity) {
            final var uri = Uri.parse(url)
                .buildUpon();

            // A null list adds nothing. Parameters are appended after any query already in url,
            // and duplicate names are kept as separate entries.
            if (null != queryParams) for (final var qParam : queryParams) {
              uri.appendQueryParameter(qParam.getName().toString(), qParam.getValue());
            }

            final var uriStr = uri.build().toString();
            Logger.debug(
                "[WebUtils] Opening URL='" + uriStr + "' (query_params=[" +
                    queryParamsToString(queryParams).orElse("") +
                    "])"
            );

            CustomTrustedWebActivity.getInstance().launch(
                new CustomTrustedWebActivity.Request(
                    activity,
                    uriStr,
                    7,
                    new CustomTrustedWebActivity.SplashScreen(
                        CustomTrustedWebActivityImageRef.getEmpty(),
                        ImageView.ScaleType.CENTER,
                        R.color.privonor_open_url_background,
                        100
                    )
                ),
                PayStationCache.Companion.getInstance(activity).getCachedSession()
            );
          }

          @Override
          public void onProxyActivityClosed(ProxyActivity.Result result) {
            // A null result yields Right(empty), and openUrl turns that into null for onComplete.
            future.complete(Either.right(
                Optional.ofNullable(result)
                    .map(QueryResult::new)
            ));
          }
        });
      } catch (Exception e) {
        Logger.error("[WebUtils] Failed to open an URL", e);
        // The error message includes the URL and the query parameters so the failing call can be
        // identified in logs.
        FutureUtils.completeAsError(future,
            "Failed to open an URL (url='" + url + "', query_params=[" +
                queryParamsToString(queryParams).orElse("") +
                "])",
            e
        );
      }
    });

    return future;
  }

  private static Optional<String> queryParamsToString(List<QueryParam> queryParams) {
    return Optional.ofNullable(queryParams)
        .map(qParams -> ListUtils.reduceToString(qParams, QueryParam::toString));
  }

  /**
   * Only created from a non-null ProxyActivity.Result, so the getters below delegate without null
   * checks.
   */
  public static final class QueryResult {
    private final ProxyActivity.Result result;

    QueryResult(ProxyActivity.Result result) {
      this.result = result;
    }

    public int getCode() {
      return result.getCode();
    }

    public Intent getData() {
      return result.getData();
    }
  }

  /**
   * A query parameter whose name is non-empty by type. The value is not checked.
   */
  public static final class QueryParam {
    private final NonEmptyString nameNE;
    private final String value;

    private QueryParam(NonEmptyString nameNE, String value) {
      this.nameNE = nameNE;
      this.value = value;
    }

    /**
     * Creates a new {@link QueryParam}
     *
     * @param name a string representing the query param name; must not be empty.
     * @param value a potentially empty string representing the query param value.
     * @return a new query parameter object, or an error if the name is empty.
     */
    public static Either<Error, QueryParam> create(String name, String value) {
      // An empty name returns a Left instead of throwing.
      return Either.ofOptional(
          NonEmptyString.of(name)
              .map(nameNE -> QueryParam.create(nameNE, value)),
          () -> Error.forMessage("Query parameter name is empty.")
      );
    }

    /**
     * Creates a new {@link QueryParam}
     *
     * @param name a non-empty string representing the query param name.
     * @param value a potentially empty string representing the query param value.
     * @return a new query parameter object.
     */
    public static QueryParam create(NonEmptyString name, String value) {
      return new QueryParam(name, value);
    }

    /**
     * Gets the query param name.
     *
     * @return the name.
     */
    public NonEmptyString getName() {
      return nameNE;
    }

    /**
     * Gets the query param value.
     *
     * @return the value.
     */
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return nameNE + "=" + value;
    }
  }
}
