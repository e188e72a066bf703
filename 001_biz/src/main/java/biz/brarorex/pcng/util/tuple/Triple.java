/*
 * Groups three values that may be null, set once at construction through from; equals, hashCode
 * and toString all read the same three fields, so a triple can key a hash map only while the
 * values it holds stay unchanged.
 */
package biz.brarorex.pcng.util.tuple;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An immutable group of three values, any of which may be null. Triples are equal when all three
 * values are equal.
 */
public final class Triple<T0, T1, T2> {

    @Nullable
    private final T0 _value0;
    @Nullable
    private final T1 _value1;
    @Nullable
    private final T2 _value2;

    private Triple(@Nullable T0 value0, @Nullable T1 value1, @Nullable T2 value2) {
        _value0 = value0;
        _value1 = value1;
        _value2 = value2;
    }

    public static <T0, T1, T2> Triple<T0, T1, T2> from(@Nullable T0 value0, @Nullable T1 value1, @Nullable T2 value2) {
        return new Triple<>(value0, value1, value2);
    }

    public T0 get0() {
        return _value0;
    }

    public T1 get1() {
        return _value1;
    }

    public T2 get2() {
        return _value2;
    }

    @Override
    public boolean equals(Object o) {
        // Comparison is null-safe per slot: from(null, 1, "a") equals another from(null, 1, "a"),
        // and the type arguments play no part, only the held values.
        return o instanceof Triple<?, ?, ?> t && Objects.equals(_value0, t._value0)
                && Objects.equals(_value1, t._value1) && Objects.equals(_value2, t._value2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_value0, _value1, _value2);
    }

    @Override
    public String toString() {
        return "(" + _value0 + ", " + _value1 + ", " + _value2 + ")";
    }
}
