// Stand-in for gadberry's expression evaluator: the '<=' comparison of two numbers.
package com.gadberry.utility.expression.symbol;

import com.gadberry.utility.expression.Argument;
import com.gadberry.utility.expression.Operator;

public class LessThanOrEqualSymbol extends Operator {

    @Override
    public int getPriority() {
        return 4;
    }

    @Override
    public Argument resolve(Argument left, Argument right) {
        return new Argument(left.toDouble() <= right.toDouble());
    }
}
