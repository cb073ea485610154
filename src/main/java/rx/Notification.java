/*
 * Holds one signal as a kind plus a value or an error, built only through the three factories,
 * which leave the unused fields null. It compares and hashes by all three fields, so tests can
 * build an expected sequence and compare it with the recorded one, whole or as a set.
 */
package rx;

import java.util.Objects;

/**
 * One recorded signal: a value, an error or the completion. Equal by kind and content.
 */
public final class Notification<T> {
    private enum Kind { OnNext, OnError, OnCompleted }

    private final Kind kind;
    private final T value;
    private final Throwable error;

    private Notification(Kind kind, T value, Throwable error) {
        this.kind = kind;
        this.value = value;
        this.error = error;
    }

    public static <T> Notification<T> OnNext(T value) {
        return new Notification<>(Kind.OnNext, value, null);
    }

    public static <T> Notification<T> OnError(Throwable error) {
        return new Notification<>(Kind.OnError, null, error);
    }

    public static <T> Notification<T> OnCompleted() {
        return new Notification<>(Kind.OnCompleted, null, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Notification<?> that = (Notification<?>) o;
        // Objects.equals counts two nulls as equal, so any two OnCompleted() results are equal,
        // and so are two OnNext(null).
        return kind == that.kind && Objects.equals(value, that.value) && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal notifications land together in a HashSet,
        // as the flatMap test needs.
        return Objects.hash(kind, value, error);
    }
}
