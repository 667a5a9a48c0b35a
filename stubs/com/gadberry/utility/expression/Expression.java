// Stand-in for gadberry's expression evaluator: parses and evaluates an infix expression over the binary operators
// of its OperatorSet, with parentheses; a malformed expression throws IllegalArgumentException.
package com.gadberry.utility.expression;

import java.util.ArrayList;
import java.util.List;

public class Expression {

    private final String text;
    private OperatorSet operatorSet = new OperatorSet();

    /** Operands are Argument; operators and parentheses are String. */
    private List<Object> tokens;
    private int pos;

    public Expression(String text) {
        this.text = text;
    }

    public void setOperatorSet(OperatorSet operatorSet) {
        this.operatorSet = operatorSet;
    }

    public Argument evaluate() {
        tokens = tokenize(text);
        pos = 0;
        Argument result = parse(0);
        if (pos < tokens.size())
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in: " + text);
        return result;
    }

    private List<Object> tokenize(String s) {
        List<Object> list = new ArrayList<Object>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '(' || c == ')') {
                list.add(String.valueOf(c));
                i++;
                continue;
            }
            Object last = list.isEmpty() ? null : list.get(list.size() - 1);
            boolean operandExpected = last == null || (last instanceof String && !")".equals(last));
            // A '-' where an operand is expected, right before a digit or '.', signs a number.
            boolean sign = operandExpected && c == '-' && i + 1 < n
                    && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '.');
            String op = operatorSet.match(s, i);
            if (op != null && !sign) {
                list.add(op);
                i += op.length();
                continue;
            }
            // An operand runs up to a space, a parenthesis or a registered operator.
            int start = i++;
            while (i < n) {
                char d = s.charAt(i);
                if (Character.isWhitespace(d) || d == '(' || d == ')' || operatorSet.match(s, i) != null)
                    break;
                i++;
            }
            list.add(Argument.parse(s.substring(start, i)));
        }
        return list;
    }

    private Argument parse(int minPriority) {
        Argument left = primary();
        while (pos < tokens.size()) {
            Object t = tokens.get(pos);
            if (!(t instanceof String) || "(".equals(t) || ")".equals(t))
                break;
            Operator op = operatorSet.get((String) t);
            if (op.getPriority() < minPriority)
                break;
            pos++;
            Argument right = parse(op.getPriority() + 1);
            left = op.resolve(left, right);
        }
        return left;
    }

    private Argument primary() {
        if (pos >= tokens.size())
            throw new IllegalArgumentException("Missing operand in: " + text);
        Object t = tokens.get(pos++);
        if (t instanceof Argument)
            return (Argument) t;
        if ("(".equals(t)) {
            Argument inner = parse(0);
            if (pos >= tokens.size() || !")".equals(tokens.get(pos)))
                throw new IllegalArgumentException("Missing ')' in: " + text);
            pos++;
            return inner;
        }
        throw new IllegalArgumentException("Unexpected '" + t + "' in: " + text);
    }
}
