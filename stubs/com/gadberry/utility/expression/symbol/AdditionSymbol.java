// Stand-in for gadberry's expression evaluator: the '+' operator on two numbers.
package com.gadberry.utility.expression.symbol;

import com.gadberry.utility.expression.Argument;
import com.gadberry.utility.expression.Operator;

public class AdditionSymbol extends Operator {

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public Argument resolve(Argument left, Argument right) {
        return new Argument(left.toDouble() + right.toDouble());
    }
}
