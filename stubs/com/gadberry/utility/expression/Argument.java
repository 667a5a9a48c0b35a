// Stand-in for gadberry's expression evaluator: one value (number, boolean or word) met or made while evaluating.
package com.gadberry.utility.expression;

public class Argument {

    private final Object value;

    public Argument(Object value) {
        this.value = value;
    }

    /** "true"/"false" are booleans, decimal numbers are numbers, any other word stays text. */
    static Argument parse(String token) {
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))
            return new Argument(Boolean.valueOf(token.toLowerCase()));
        if (token.matches("-?(\\d+\\.?\\d*|\\.\\d+)"))
            return new Argument(Double.valueOf(token));
        return new Argument(token);
    }

    public Object getObject() {
        return value;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean toBoolean() {
        if (!isBoolean())
            throw new IllegalArgumentException("Not a boolean: " + value);
        return (Boolean) value;
    }

    public boolean isNumber() {
        return value instanceof Double;
    }

    public double toDouble() {
        if (!isNumber())
            throw new IllegalArgumentException("Not a number: " + value);
        return (Double) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
