// Stand-in for gadberry's expression evaluator: the '&&' operator on two booleans.
package com.gadberry.utility.expression.symbol;

import com.gadberry.utility.expression.Argument;
import com.gadberry.utility.expression.Operator;

public class AndSymbol extends Operator {

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public Argument resolve(Argument left, Argument right) {
        return new Argument(left.toBoolean() && right.toBoolean());
    }
}
