// Stand-in for gadberry's expression evaluator: the base of the binary operator classes an OperatorSet names.
package com.gadberry.utility.expression;

public abstract class Operator {

    /** A higher priority binds tighter; operators of equal priority group from the left. */
    public abstract int getPriority();

    public abstract Argument resolve(Argument left, Argument right);
}
