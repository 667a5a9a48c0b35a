package com.sytevia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A card option shows only when its condition, once its variables are filled in, holds. */
@RunWith(RobolectricTestRunner.class)
public class EdoExpressionTest {

	@Test
	public void conditionsEvaluateWithPrecedenceAndMalformedOnesAreFalse() {
		assertTrue(EdoExpression.booleanExp("3 + 2 >= 5 && 1 < 2"));
		assertTrue(EdoExpression.booleanExp("(1 > 2 || 4 <= 4) && 7 - 7 == 0"));
		assertFalse(EdoExpression.booleanExp("10 - 3 > 8 || 2 == 3"));
		assertFalse("not a boolean", EdoExpression.booleanExp("1 + 2"));
		assertFalse("malformed", EdoExpression.booleanExp("1 >"));
		assertFalse("unbalanced", EdoExpression.booleanExp("(1 > 0"));
	}
}
