/*
 * Evaluates a text expression to a boolean using an expression library, and returns false whenever
 * the result is not boolean or evaluation throws. Each call builds a new operator set, attaches it
 * to a new Expression, and logs both the input and the result.
 */
package com.sytevia.utils;

import com.gadberry.utility.expression.Argument;
import com.gadberry.utility.expression.Expression;
import com.gadberry.utility.expression.OperatorSet;
import com.gadberry.utility.expression.symbol.AdditionSymbol;
import com.gadberry.utility.expression.symbol.AndSymbol;
import com.gadberry.utility.expression.symbol.EqualSymbol;
import com.gadberry.utility.expression.symbol.GreaterThanOrEqualSymbol;
import com.gadberry.utility.expression.symbol.GreaterThanSymbol;
import com.gadberry.utility.expression.symbol.LessThanOrEqualSymbol;
import com.gadberry.utility.expression.symbol.LessThanSymbol;
import com.gadberry.utility.expression.symbol.OrSymbol;
import com.gadberry.utility.expression.symbol.SubtractionSymbol;

public class EdoExpression 
{
    public static final String TAG = "EdoExpression";
    public static boolean booleanExp(String expressionStr)
    {
        boolean result = false;
        
        // Registers the operator tokens this method supports: + and -, the comparisons, && and ||.
        OperatorSet oper = new OperatorSet();
        
        //Operators must be added to the operator set
        oper.addOperator("+", AdditionSymbol.class);
        oper.addOperator("-", SubtractionSymbol.class);
        oper.addOperator("==", EqualSymbol.class);
        oper.addOperator("&&", AndSymbol.class);
        oper.addOperator("==", EqualSymbol.class);
        oper.addOperator(">=", GreaterThanOrEqualSymbol.class);
        oper.addOperator(">", GreaterThanSymbol.class);
        oper.addOperator("<=", LessThanOrEqualSymbol.class);
        oper.addOperator("<", LessThanSymbol.class);
        oper.addOperator("||", OrSymbol.class);
        
        EdoLog.d(TAG, "Exp = " + expressionStr);
        Expression e = new Expression(expressionStr);
        e.setOperatorSet(oper);
        
        try
        {
            // A non-boolean result, such as a plain sum, is logged as an error, and the method
            // returns false.
            Argument a = e.evaluate();
            if (a.isBoolean()) 
            {
                result = a.toBoolean();
            }
            else
            {
                EdoLog.e(TAG, "Not get result");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        EdoLog.d(TAG, "boolean result=" + result);
        
        return result;
    }
}
