/*
 * Checks that ValidateArg guards name the argument in their messages. Both guards reject null with
 * the same message, notEmpty rejects only a zero-length string, and a blank string passes.
 */
package au.com.velrenex.core.validate;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ValidateArgTest {

	@Test
	public void guardsNameTheArgument() {
		ValidateArg.notNull("value", "x");
		ValidateArg.notEmpty("value", " ");
		assertEquals("argument 'value' must be not null",
				assertThrows(IllegalArgumentException.class, () -> ValidateArg.notNull("value", null)).getMessage());
		assertEquals("argument 'value' must be not null",
				assertThrows(IllegalArgumentException.class, () -> ValidateArg.notEmpty("value", null)).getMessage());
		assertEquals("argument 'value' must be not empty",
				assertThrows(IllegalArgumentException.class, () -> ValidateArg.notEmpty("value", "")).getMessage());
	}
}
