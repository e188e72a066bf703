package biz.brarorex.pcng.util.tuple;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An immutable pair of two values, either of which may be null. Pairs are equal when both values
 * are equal, so they can be used as map keys and set elements.
 */
public final class Pair<T0, T1> implements Serializable {

    @Nullable
    private final T0 _value0;
    @Nullable
    private final T1 _value1;

    private Pair(@Nullable T0 value0, @Nullable T1 value1) {
        _value0 = value0;
        _value1 = value1;
    }

    public static <T0, T1> Pair<T0, T1> from(@Nullable T0 value0, @Nullable T1 value1) {
        return new Pair<>(value0, value1);
    }

    public T0 get0() {
        return _value0;
    }

    public T1 get1() {
        return _value1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(_value0, p._value0) && Objects.equals(_value1, p._value1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_value0, _value1);
    }

    @Override
    public String toString() {
        return "(" + _value0 + ", " + _value1 + ")";
    }
}
