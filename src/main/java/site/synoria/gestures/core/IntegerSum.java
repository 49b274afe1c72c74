/*
 * Adds two Integer arguments behind a raw BiFunction; non-Integer arguments throw
 * ClassCastException and null ones throw NullPointerException.
 */
package site.synoria.gestures.core;

import java.util.function.BiFunction;

public final class IntegerSum implements BiFunction
{
    @Override
    public final Object apply(Object a, Object b)
    {
        return Integer.sum((Integer) a, (Integer) b);
    }
}
