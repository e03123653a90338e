/*
 * Checks both temperature conversions at fixed points and that a Celsius value converted to
 * Fahrenheit and back comes out unchanged, each within 1e-9.
 */
package com.fendenex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommonUtilsTest {

	@Test
	void convertsTemperaturesBetweenCelsiusAndFahrenheit() {
		assertEquals(100.0, CommonUtils.convertToCelsius(212.0), 1e-9);
		assertEquals(0.0, CommonUtils.convertToCelsius(32.0), 1e-9);
		assertEquals(98.6, CommonUtils.convertToFahrenheit(37.0), 1e-9);
		// -40 is the one point where both scales agree, so the conversion must return its input.
		assertEquals(-40.0, CommonUtils.convertToFahrenheit(-40.0), 1e-9);
		assertEquals(21.5, CommonUtils.convertToCelsius(CommonUtils.convertToFahrenheit(21.5)), 1e-9);
	}
}
