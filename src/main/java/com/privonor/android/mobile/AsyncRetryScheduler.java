/*
 * Runs an asynchronous action that yields either an Action (left) or a value (right), and re-runs
 * it after a delay while the action asks to try again and the current attempt can produce a
 * successor. Each runImpl call creates its own result future. A delayed re-run's result is
 * forwarded into the outer future, so the caller waits on only one future. Retry state is
 * immutable: tryAgain returns a new attempt object carrying the next index and the delay to wait
 * before that run. All delayed re-runs go through one shared single-thread scheduled executor.
 */
package com.privonor.android.mobile;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Schedules a set of repeated attempts to perform a given task.
 * Repeat attempt goes as follows:
 * - a task is executed
 * - if the task asks to try again and the policy allows another attempt, then schedule another task
 * after the policy's delay; otherwise, stop.
 * To perform a task, do:
 * return AsyncRetryScheduler
 * .run(() -> CompletableFuture
 * .supplyAsync(() -> performAnAction(...))
 * .thenApplyAsync(result -> isValid(result) ? right(result) : left(Action.forTryAgain())))
 * .thenApplyAsync(optionalValidResult -> { continue your work here });
 */
/* package-private */ final class AsyncRetryScheduler {
    /**
     * Shared by every run. It only fires delayed re-runs; each re-run's runImpl immediately hands
     * its work to runAsync and the async stages, so this single thread is held only briefly.
     */
    private static final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * The returned future holds the value from the first Right. It is empty when the action
     * terminates or when the policy allows no further attempt, and fails with the error of an
     * attempt that throws or fails.
     */
    public static <T> CompletableFuture<Optional<T>> run(RetryPolicy policy, Supplier<CompletableFuture<Either<Action, T>>> action) {
        return runImpl(policy, action);
    }

    public static <T> CompletableFuture<Optional<T>> run(Supplier<CompletableFuture<Either<Action, T>>> action) {
        return run(DefaultRetryPolicyHolder.instance, action);
    }

    /**
     * Takes IRetryAttempt rather than RetryPolicy so that the successor returned by tryAgain can
     * be passed straight back in on the recursive re-run.
     */
    static <T> CompletableFuture<Optional<T>> runImpl(IRetryAttempt attempt, Supplier<CompletableFuture<Either<Action, T>>> action) {
        final var result = new CompletableFuture<Optional<T>>();
        // Common failure path. An exception from the supplier, from its future or from a nested
        // re-run fails the outer result. It returns null only because exceptionally needs a value.
        final Function<Throwable, Void> fail = e -> {
            result.completeExceptionally(e);
            return null;
        };
        CompletableFuture
            .runAsync(() -> {
                action
                    .get()
                    .thenAcceptAsync(either -> {
                        either.voidFold(
                            a -> {
                                // Only TryAgain leads to a retry; any other Action, such as
                                // Terminate, completes the result with empty.
                                if (a instanceof Action.TryAgain) {
                                    OptionalUtils.voidFold(
                                        attempt.tryAgain(),
                                        newAttempt -> {
                                            Logger.debug(String.format(Locale.getDefault(), "[AsyncRetryScheduler] Re-scheduling [%s]", newAttempt.toString()));
                                            // The delay comes from the new attempt, not the
                                            // current one. For example, a 1.359 s timeout becomes
                                            // 1359 ms after the long cast truncates 1359.14.
                                            float timeout = newAttempt.getTimeoutInSecs();
                                            // The nested chain's outcome, whether a value or
                                            // empty, completes this chain's result, and its
                                            // failure goes through fail.
                                            scheduledExecutorService.schedule(() -> runImpl(newAttempt, action).thenAcceptAsync(result::complete).exceptionally(fail), (long) (1000.0f * timeout), TimeUnit.MILLISECONDS);
                                        },
                                        () -> result.complete(Optional.empty()));
                                } else {
                                    result.complete(Optional.empty());
                                }
                            },
                            value -> result.complete(Optional.of(value))
                        );
                    })
                    .exceptionally(fail);
            })
            .exceptionally(fail);
        return result;
    }

    private static final class DefaultRetryPolicyHolder {
        /**
         * Traced from index 0 with a zero delay, the retries wait 0.5 s, about 1.36 s and 3 s
         * (capped down from about 3.69). The fourth tryAgain exceeds the limit of 3, so the action
         * runs at most 4 times.
         */
        public static final RetryPolicy instance = RetryPolicy.forExponential(0.5f,3f,0.1f,3);
    }

    /**
     * A policy is the first attempt of a chain, and its tryAgain returns the next attempt as an
     * IRetryAttempt.
     */
    public static abstract class RetryPolicy extends IRetryAttempt {
        public static Constant forConstant(int maxNumAttempts, float delayBetweenAttemptsInSecs) {
          // Starts at index 0. With maxNumAttempts 3, tryAgain yields indexes 1 and 2 and then
          // empty, so the action runs 3 times in total with the same delay before each retry. A
          // value of 0 or 1 allows no retry.
          return new Constant(0, maxNumAttempts, delayBetweenAttemptsInSecs);
        }
        public static Exponential forExponential(float baseDelayInSecs, float maxDelayInSecs, float maxRandomExtraDelayInSecs, Integer maxNumAttempts) {
            // Starts at index 0 with zero pending delay. A null maxNumAttempts means no limit,
            // which toString shows as unlimited.
            return new Exponential(baseDelayInSecs, maxDelayInSecs, maxRandomExtraDelayInSecs, maxNumAttempts, 0, 0.0f);
        }

        public static final class Constant extends RetryPolicy {
            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;

            private Constant(int attemptIndex, int maxNumAttempts, float delayBetweenAttemptsInSecs) {
                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }
            @Override
            float getTimeoutInSecs() {
                return delayBetweenAttemptsInSecs;
            }
            @Override
            public String toString() {
                return String.format(Locale.getDefault(), "%s (attemptIndex=%d maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                  Constant.class.getSimpleName(),
                  attemptIndex,
                  maxNumAttempts,
                  delayBetweenAttemptsInSecs);
            }
            @Override
            Optional<IRetryAttempt> tryAgain() {
                final int newAttemptIndex = attemptIndex + 1;
                return OptionalUtils.of(
                  newAttemptIndex < maxNumAttempts,
                  () -> new Constant(newAttemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs)
                );
            }
        }
        /**
         * Each instance is one attempt, holding its index and the delay to wait before its run.
         */
        public static final class Exponential extends RetryPolicy {
            private final float baseDelayInSecs;
            private final float maxDelayInSecs;
            private final float maxRandomExtraDelayInSecs;
            /**
             * Boxed so that null can stand for no limit.
             */
            private final Integer maxNumAttempts;
            private final int attemptIndex;
            private final float nextDelayInSecs;

            private Exponential(float baseDelayInSecs, float maxDelayInSecs, float maxRandomExtraDelayInSecs, Integer maxNumAttempts, int attemptIndex, float nextDelayInSecs) {
                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;
                this.maxNumAttempts = maxNumAttempts;
                this.attemptIndex = attemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }
            @Override
            float getTimeoutInSecs() {
                return nextDelayInSecs;
            }
            @Override
            public String toString() {
                return String.format(Locale.getDefault(), "%s (attemptIndex=%d nextDelayInSecs=%f maxNumAttempts=%s maxDelayInSecs=%f maxRandomExtraDelayInSecs=%f)",
                  Exponential.class.getSimpleName(),
                  attemptIndex,
                  nextDelayInSecs,
                  maxNumAttempts != null ? String.valueOf(maxNumAttempts) : "<unlimited>",
                  maxDelayInSecs,
                  maxRandomExtraDelayInSecs);
            }
            @Override
            Optional<IRetryAttempt> tryAgain() {
                final int newAttemptIndex = attemptIndex + 1;
                // Unlike Constant, the limit counts retries: with 3, indexes 1 through 3 are
                // allowed, giving up to 4 runs in total.
                if (maxNumAttempts != null && newAttemptIndex > maxNumAttempts) {
                    return Optional.empty();
                }
                // The random extra is added to the current delay only to choose between the
                // exponential value and the cap; it is not part of the delay that is returned.
                double delayInSecs = nextDelayInSecs + (Math.random() * maxRandomExtraDelayInSecs);
                // Growth uses the current index, so with base 0.5 the indexes 0, 1 and 2 give 0.5,
                // about 1.36 and about 3.69. The last of these is cut to maxDelayInSecs by the
                // clamp below.
                double nextDelayTemp = (delayInSecs < maxDelayInSecs)
                    ? baseDelayInSecs * Math.exp(attemptIndex)
                    : maxDelayInSecs;
                // Clamp from above.
                final float newNextDelayInSecs = (float) Math.min(nextDelayTemp, maxDelayInSecs);
                return Optional.of(new Exponential(baseDelayInSecs, maxDelayInSecs, maxRandomExtraDelayInSecs, maxNumAttempts, newAttemptIndex, newNextDelayInSecs));
            }
        }
    }

    public static abstract class Action {
        /**
         * Both actions are singletons, so the instanceof test in runImpl sees one shared instance
         * for each kind.
         */
        public static TryAgain forTryAgain() {return TryAgain.getInstance();}
        public static Terminate forTerminate() {
            return Terminate.getInstance();
        }
        public static final class TryAgain extends Action {
            private static final TryAgain INSTANCE = new TryAgain();
            public static TryAgain getInstance() {return INSTANCE;}
        }
        public static final class Terminate extends Action {
            private static final Terminate INSTANCE = new Terminate();
            public static Terminate getInstance() {return INSTANCE;}
        }
    }
    /*package-private*/ static abstract class IRetryAttempt {
        /**
         * Seconds to wait before the run that this attempt represents.
         */
        abstract float getTimeoutInSecs();
        /**
         * Empty means no further attempt is allowed; otherwise it returns a new attempt and leaves
         * this one unchanged.
         */
        abstract Optional<IRetryAttempt> tryAgain();
    }
}
