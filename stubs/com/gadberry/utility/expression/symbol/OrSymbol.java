// Stand-in for gadberry's expression evaluator: the '||' operator on two booleans.
package com.gadberry.utility.expression.symbol;

import com.gadberry.utility.expression.Argument;
import com.gadberry.utility.expression.Operator;

public class OrSymbol extends Operator {

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public Argument resolve(Argument left, Argument right) {
        return new Argument(left.toBoolean() || right.toBoolean());
    }
}
