/*
 * Helpers for futures whose value is an Either, so failures travel as Left values instead of as
 * exceptional completion. They build already-completed futures and complete pending ones with a
 * Left or a Right. The chaining helpers run their functions on a given executor rather than on the
 * completing thread.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

final class FutureUtils {
    private FutureUtils() {
    }

    public static <L, R> CompletableFuture<Either<L, R>> completedAsLeft(L left) {
        return CompletableFuture.completedFuture(Either.left(left));
    }

    public static <L, R> CompletableFuture<Either<L, R>> completedAsRight(R right) {
        return CompletableFuture.completedFuture(Either.right(right));
    }

    public static <L, R> void completeAsLeft(CompletableFuture<Either<L, R>> future, L left) {
        // complete has no effect once the future is done, so only the first completion counts.
        future.complete(Either.left(left));
    }

    public static <L, R> void completeAsRight(CompletableFuture<Either<L, R>> future, R right) {
        future.complete(Either.right(right));
    }

    public static <R> void completeAsError(CompletableFuture<Either<Error, R>> future, String message, Throwable throwable) {
        completeAsLeft(future, Error.forThrowable(message, throwable));
    }

    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> consumer) {
        // Runs on the completing thread, or on the caller's thread if the future is already
        // complete. An exceptionally completed future skips the consumer.
        future.thenAccept(consumer);
    }

    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> consumer, Executor executor) {
        future.thenAcceptAsync(consumer, executor);
    }

    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<? super T, ? extends U> mapper, Executor executor) {
        return future.thenApplyAsync(mapper, executor);
    }

    public static <L, R, R2> CompletableFuture<Either<L, R2>> flatMapRight(
            CompletableFuture<Either<L, R>> future,
            Function<? super R, CompletableFuture<Either<L, R2>>> mapper,
            Executor executor
    ) {
        // A Left short-circuits into an already-completed future without calling mapper. Only a
        // Right continues, and mapper's future becomes the result.
        return future.thenComposeAsync(either -> either.fold(FutureUtils::completedAsLeft, mapper), executor);
    }

    public static <L, R, L2, R2> CompletableFuture<Either<L2, R2>> mapBoth(
            CompletableFuture<Either<L, R>> future,
            Function<? super L, ? extends L2> onLeft,
            Function<? super R, ? extends R2> onRight,
            Executor executor
    ) {
        return future.thenApplyAsync(either -> either.mapBoth(onLeft, onRight), executor);
    }
}
