/*
 * Each test builds math blocks in a folder of a station started before it and stopped after it,
 * sets their inputs directly through the setters with ok-status values, and reads the output right
 * after each set, so the assertions expect a block to recompute within the setter call. The random
 * block is the exception: the test drives it by calling execute by hand at timed points.
 */
package com.fendenex.environet.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the math blocks other than add: required inputs, a bad result kept out of the
 * output, divide by zero, input statuses, the square root of a negative number and the random
 * block's fault phases. The blocks run in a started station; their inputs are set as a link sets
 * them.
 */
class MathBlockRulesTest {

	/**
	 * JUnit makes a new instance of the class per test by default, so each test gets its own
	 * station and folder.
	 */
	private final BStation station = new BStation();
	private final BFolder logic = new BFolder();

	@BeforeEach
	void startStation() {
		station.add("Logic", logic);
		station.startStation();
	}

	@AfterEach
	void stopStation() {
		station.stopStation();
	}

	private static BStatusNumeric value(double v) {
		return new BStatusNumeric(v, BStatus.ok);
	}

	@Test
	void twoInputBlockIsFaultUntilBothInputsHoldValues() {
		BEnvironetSubtract subtract = new BEnvironetSubtract();
		logic.add("subtract", subtract);

		subtract.setInA(value(10));
		// With inB never set the subtract block is a fault; once both inputs hold values it gives
		// 10 - 4 = 6.
		assertTrue(subtract.getOut().getStatus().isFault());

		subtract.setInB(value(4));
		assertTrue(subtract.getOut().getStatus().isOk());
		assertEquals(6.0, subtract.getOut().getValue());
	}

	@Test
	void resultThatIsNotANumberIsAFaultAndKeepsTheLastGoodValue() {
		BEnvironetPower power = new BEnvironetPower();
		logic.add("power", power);
		power.setInA(value(4));
		power.setInB(value(0.5));
		assertEquals(2.0, power.getOut().getValue());

		// Worked: 4 to the power 0.5 is 2; -8 to the power 0.5 has no real value, so the output
		// turns fault yet still holds 2.0; 9 to the power 0.5 brings it back to ok with 3.0.
		power.setInA(value(-8));
		assertTrue(power.getOut().getStatus().isFault());
		assertEquals(2.0, power.getOut().getValue());

		power.setInA(value(9));
		assertTrue(power.getOut().getStatus().isOk());
		assertEquals(3.0, power.getOut().getValue());
	}

	@Test
	void divideByZeroGivesSignedInfinityAndZeroOverZeroGivesZero() {
		BEnvironetDivide divide = new BEnvironetDivide();
		logic.add("divide", divide);
		// inB is zero before any inA is set, so every later inA divides by zero; an infinite
		// result stays ok, unlike the power block's fault, and 0 / 0 gives 0 rather than NaN.
		divide.setInB(value(0));

		divide.setInA(value(5));
		assertEquals(Double.POSITIVE_INFINITY, divide.getOut().getValue());
		assertTrue(divide.getOut().getStatus().isOk());
		divide.setInA(value(-5));
		assertEquals(Double.NEGATIVE_INFINITY, divide.getOut().getValue());
		divide.setInA(value(0));
		assertEquals(0.0, divide.getOut().getValue());
	}

	@Test
	void invalidInputPassesItsStatusWithoutTheAlarmAndTheLastGoodValueStays() {
		BEnvironetAverage average = new BEnvironetAverage();
		logic.add("average", average);
		average.setInA(value(2));
		average.setInB(value(4));
		average.setInC(value(9));
		// (2 + 4 + 9) / 3 = 5, the last good value that the fault below keeps.
		assertEquals(5.0, average.getOut().getValue());

		average.setInC(new BStatusNumeric(100, BStatus.make(BStatus.FAULT | BStatus.ALARM)));
		BStatus status = average.getOut().getStatus();
		assertTrue(status.isFault());
		assertTrue(!status.isAlarm());
		// The fault keeps the last good value rather than averaging the valid inputs alone.
		assertEquals(5.0, average.getOut().getValue());
	}

	@Test
	void inputsThatWereNeverSetAreLeftOut() {
		BEnvironetMax max = new BEnvironetMax();
		logic.add("max", max);
		max.setInA(value(3));
		max.setInB(value(7));
		max.setInD(value(-1));
		// Worked: max of 3, 7 and -1 is 7; min of 3 and -1 is -1; the product 2 times 3 times 4 is
		// 24, which would be 0 if the unset inB counted as zero.
		assertEquals(7.0, max.getOut().getValue());
		BEnvironetMin min = new BEnvironetMin();
		logic.add("min", min);
		min.setInB(value(3));
		min.setInC(value(-1));
		assertEquals(-1.0, min.getOut().getValue());
		BEnvironetMultiply multiply = new BEnvironetMultiply();
		logic.add("multiply", multiply);
		multiply.setInA(value(2));
		multiply.setInC(value(3));
		multiply.setInD(value(4));
		assertEquals(24.0, multiply.getOut().getValue());
	}

	@Test
	void squareRootOfANegativeNumberIsZero() {
		BEnvironetSquareRoot root = new BEnvironetSquareRoot();
		logic.add("root", root);
		root.setInA(value(16));
		assertEquals(4.0, root.getOut().getValue());

		root.setInA(value(-16));
		assertTrue(root.getOut().getStatus().isOk());
		// Unlike the power block, a negative input here gives an ok 0 rather than a fault.
		assertEquals(0.0, root.getOut().getValue());
	}

	@Test
	void randomBlockAlternatesValuePhasesAndFaultPhases() throws InterruptedException {
		BEnvironetRandom random = new BEnvironetRandom();
		random.setMultiplier(10);
		random.setOffset(5);
		// With multiplier 10 and offset 5 the test expects values in [5, 15); faultWithValue false
		// makes the fault phase output NaN.
		random.setFaultDuration(1000);
		random.setFaultWithValue(false);
		logic.add("random", random);
		// Sleeps are measured from this start and clamped at zero, since Thread.sleep rejects a
		// negative time: the first execute runs near 0 s in a value phase, the second near 1.5 s
		// in a fault phase, the third near 2.5 s, one fault duration later, back in a value phase.
		long start = System.currentTimeMillis();

		random.execute();
		double first = random.getOut().getValue();
		assertTrue(random.getOut().getStatus().isOk());
		assertTrue(first >= 5 && first < 15, "value " + first);

		Thread.sleep(Math.max(0, start + 1500 - System.currentTimeMillis()));
		random.execute();
		assertTrue(random.getOut().getStatus().isFault());
		assertTrue(Double.isNaN(random.getOut().getValue()));

		Thread.sleep(Math.max(0, start + 2500 - System.currentTimeMillis()));
		random.execute();
		assertTrue(random.getOut().getStatus().isOk());
	}
}
