// Stand-in for gadberry's expression evaluator: the '==' operator (numbers by value, booleans and words by equality).
package com.gadberry.utility.expression.symbol;

import com.gadberry.utility.expression.Argument;
import com.gadberry.utility.expression.Operator;

public class EqualSymbol extends Operator {

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public Argument resolve(Argument left, Argument right) {
        return new Argument(left.getObject().equals(right.getObject()));
    }
}
