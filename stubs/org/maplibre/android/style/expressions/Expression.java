/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.expressions.Expression in
 * this project's build, because the real SDK needs native code that can't load on the JVM. Only the
 * factories the project calls (get, literal, coalesce). An expression keeps its operator and
 * arguments; toArray gives the style-spec JSON array form (a literal argument stands as its bare
 * value, e.g. ["coalesce", ["get", "color"], "#3B82F6"]) and toString its JSON text. Two
 * expressions are equal when their array forms are.
 */
package org.maplibre.android.style.expressions;

import java.util.Arrays;

public class Expression {

    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(String value) {
        return new ExpressionLiteral(value);
    }

    public static Expression get(String input) {
        return new Expression("get", literal(input));
    }

    public static Expression coalesce(Expression... input) {
        return new Expression("coalesce", input);
    }

    public Object[] toArray() {
        Object[] array = new Object[1 + (arguments != null ? arguments.length : 0)];
        array[0] = operator;
        for (int i = 1; i < array.length; i++) {
            Expression argument = arguments[i - 1];
            array[i] = argument instanceof ExpressionLiteral
                ? ((ExpressionLiteral) argument).toValue()
                : argument.toArray();
        }
        return array;
    }

    @Override
    public String toString() {
        return json(toArray());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Expression && Arrays.deepEquals(toArray(), ((Expression) other).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(toArray());
    }

    private static String json(Object value) {
        if (value instanceof Object[]) {
            StringBuilder text = new StringBuilder("[");
            Object[] items = (Object[]) value;
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(json(items[i]));
            }
            return text.append(']').toString();
        }
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }

    public static class ExpressionLiteral extends Expression {

        protected Object literal;

        public ExpressionLiteral(Object object) {
            super("literal");
            this.literal = object;
        }

        public Object toValue() {
            return literal;
        }

        @Override
        public Object[] toArray() {
            return new Object[] {"literal", literal};
        }
    }
}
