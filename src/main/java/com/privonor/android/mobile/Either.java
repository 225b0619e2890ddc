/*
 * Holds exactly one of two values, tagged by a flag rather than by which field is null, so a Right
 * holding null is still a Right. The mapping and folding methods apply a function only to the side
 * that is present. The getters throw when asked for the absent side.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Either a Left (by convention the failure) or a Right (the value).
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    /**
     * Decides the side on its own; the field for the other side is always null.
     */
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L left) {
        return new Either<>(left, null, false);
    }

    public static <L, R> Either<L, R> right(R right) {
        return new Either<>(null, right, true);
    }

    public static <L, R> Either<L, R> ofOptional(Optional<R> optional, Supplier<L> onEmpty) {
        // onEmpty is called only when the Optional is empty, so building the error costs nothing
        // on success.
        return optional.<Either<L, R>>map(Either::right).orElseGet(() -> left(onEmpty.get()));
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public L getLeft() {
        if (isRight) throw new IllegalStateException("Either is a Right");
        return left;
    }

    public R getRight() {
        if (!isRight) throw new IllegalStateException("Either is a Left");
        return right;
    }

    public R getRightOr(R other) {
        return isRight ? right : other;
    }

    public <T> T fold(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
        return isRight ? onRight.apply(right) : onLeft.apply(left);
    }

    public void voidFold(Consumer<? super L> onLeft, Consumer<? super R> onRight) {
        if (isRight) onRight.accept(right);
        else onLeft.accept(left);
    }

    public <L2, R2> Either<L2, R2> mapBoth(Function<? super L, ? extends L2> onLeft, Function<? super R, ? extends R2> onRight) {
        return isRight ? right(onRight.apply(right)) : left(onLeft.apply(left));
    }

    public <R2> Either<L, R2> mapRight(Function<? super R, ? extends R2> onRight) {
        // A Left is rebuilt with the same left value so that its right type parameter can change
        // to R2.
        return isRight ? right(onRight.apply(right)) : left(left);
    }

    public <L2> Either<L2, R> mapLeft(Function<? super L, ? extends L2> onLeft) {
        return isRight ? right(right) : left(onLeft.apply(left));
    }

    @SuppressWarnings("unchecked")
    public <R2> Either<L, R2> flatMapRight(Function<? super R, ? extends Either<? extends L, ? extends R2>> onRight) {
        // The cast narrows the wildcard Either that onRight returns. It holds because Either is
        // immutable, so its values can only be read as L or R2, never written.
        return isRight ? (Either<L, R2>) onRight.apply(right) : left(left);
    }
}
