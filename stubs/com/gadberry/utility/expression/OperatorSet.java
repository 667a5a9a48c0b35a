// Stand-in for gadberry's expression evaluator: the operator symbols an Expression recognises, each with its class.
package com.gadberry.utility.expression;

import java.util.HashMap;
import java.util.Map;

public class OperatorSet {

    private final Map<String, Class<? extends Operator>> operators = new HashMap<String, Class<? extends Operator>>();

    public void addOperator(String symbol, Class<? extends Operator> operatorClass) {
        operators.put(symbol, operatorClass);
    }

    /** The longest registered symbol that starts at index in text, or null. */
    String match(String text, int index) {
        String found = null;
        for (String symbol : operators.keySet()) {
            if (text.startsWith(symbol, index) && (found == null || symbol.length() > found.length()))
                found = symbol;
        }
        return found;
    }

    Operator get(String symbol) {
        try {
            return operators.get(symbol).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create operator " + symbol, e);
        }
    }
}
