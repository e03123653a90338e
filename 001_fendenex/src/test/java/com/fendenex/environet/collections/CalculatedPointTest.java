/*
 * Each test builds a fresh device folder with a points folder, adds ordinary control points whose
 * StatExt uuids are the ids formulas name, then adds a calculated point and polls its out until
 * the expected value appears. The station is static and started once, while the device and points
 * folders are instance fields, so JUnit's new instance per test gives each test empty folders.
 * Removing the device after each test lets later tests reuse the same names and ids. The tests
 * cover {uuid} references, [name pattern] lists, FACETS lists, functions, left-to-right operators,
 * fault and disabled status, and boolean and string formulas.
 */
package com.fendenex.environet.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.ext.BStatExt;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calculated points in a started station: each evaluates its formula over the points it names,
 * again whenever one of them changes, keeps its last good value when the formula fails, and
 * reports a formula that cannot be read as a fault.
 */
class CalculatedPointTest {

	private static final BStation station = new BStation();
	/**
	 * Not in the station until addDevice runs; a new folder per test instance keeps point names
	 * from clashing across tests.
	 */
	private final BFolder device = new BFolder();
	private final BFolder points = new BFolder();

	@BeforeAll
	static void startStation() {
		BFolder services = new BFolder();
		station.add("Services", services);
		// Point lookups convert units through the EnvironetService.
		services.add("EnvironetService", new BEnvironetService());
		station.startStation();
	}

	@AfterAll
	static void stopStation() {
		station.stopStation();
	}

	/**
	 * The device goes into the running station before its points folder is filled, so every point
	 * and calculated point added later enters a running station.
	 */
	@BeforeEach
	void addDevice() {
		station.add("Device", device);
		device.add("points", points);
	}

	@AfterEach
	void removeDevice() {
		// Takes away the points and calculated points with the device, so the next test can add
		// "a", "calc" and the same uuids again.
		station.remove(device);
	}

	/** Adds the point with a StatExt whose uuid is the id formulas use for it. */
	private <T extends BControlPoint> T point(String name, T point) {
		BStatExt statExt = new BStatExt();
		point.add("StatExt", statExt);
		// Set after the StatExt is placed: placing it in a running station gives it a new uuid.
		statExt.setUuid(name + "-id");
		// The point goes into the running station last, carrying its StatExt with the uuid already
		// set.
		points.add(name, point);
		return point;
	}

	/**
	 * Adds the calculated point to the running station, as the web app does, and waits until its
	 * worker has set it up: subscribed to the input when one is given, evaluated it when constant.
	 */
	private <T extends BControlPoint> T calculated(String name, T calc, BControlPoint input) throws InterruptedException {
		point(name, calc);
		// A constant formula has no input to subscribe to, so nothing is awaited here; the caller
		// waits on the value instead.
		if (input != null) {
			// Any CalculatedPointSubscriber on the input counts, so the check does not tell which
			// calculated point subscribed.
			waitFor(() -> Arrays.stream(input.getSubscribers()).anyMatch(s -> s instanceof CalculatedPointSubscriber), name + " to subscribe");
		}
		return calc;
	}

	private static BNumericPoint numeric(double value) {
		BNumericPoint p = new BNumericPoint();
		p.setOut(new BStatusNumeric(value, BStatus.ok));
		return p;
	}

	/**
	 * Polls every 20 ms and fails the test once 5 seconds pass; the message text is built by the
	 * caller before the wait starts.
	 */
	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	@Test
	void numericPointFollowsItsFormulaOverItsInputs() throws InterruptedException {
		BNumericPoint a = point("a", numeric(1));
		BNumericPoint b = point("b", numeric(2));
		BCalculatedNumericPoint calc = new BCalculatedNumericPoint();
		// Operators apply left to right: (a + b) * 2.
		calc.setFormula("{a-id} + {b-id} * 2");
		calculated("calc", calc, a);

		// With a = 1 and b = 2.5 the formula gives (1 + 2.5) * 2 = 7; the change to b must trigger
		// a new evaluation even though only a's subscription was awaited.
		b.setOut(new BStatusNumeric(2.5, BStatus.ok));
		waitFor(() -> calc.getOut().getValue() == 7.0, "7, got " + calc.getOut());
		assertTrue(calc.getOut().getStatus().isOk());
		// (4 + 2.5) * 2 = 13, showing a change to a also re-evaluates.
		a.setOut(new BStatusNumeric(4, BStatus.ok));
		waitFor(() -> calc.getOut().getValue() == 13.0, "13, got " + calc.getOut());
	}

	@Test
	void unreadableFormulaIsAFaultThatKeepsTheLastGoodValue() throws InterruptedException {
		BNumericPoint a = point("a", numeric(5));
		BCalculatedNumericPoint calc = new BCalculatedNumericPoint();
		calc.setFormula("{a-id} - 1");
		calculated("calc", calc, a);
		// With a = 5 the formula gives 5 - 1 = 4.
		calc.execute();
		waitFor(() -> calc.getOut().getValue() == 4.0, "4, got " + calc.getOut());

		// Two operands with no operator between them.
		calc.setFormula("{a-id} 1");
		// The assertions follow refresh with no wait, so refresh must set the fault status before
		// it returns; the value stays at the last good 4.
		calc.refresh();
		assertTrue(calc.getOut().getStatus().isFault());
		assertEquals(4.0, calc.getOut().getValue());

		// A reference to a uuid that no point has is also a fault, and again the value is kept.
		calc.setFormula("{no-such-point} + 1");
		calc.refresh();
		assertTrue(calc.getOut().getStatus().isFault());
		assertEquals(4.0, calc.getOut().getValue());
	}

	@Test
	void disabledInputOrPointGivesDisabledStatus() throws InterruptedException {
		BNumericPoint a = point("a", numeric(5));
		BCalculatedNumericPoint calc = new BCalculatedNumericPoint();
		calc.setFormula("{a-id} * 3");
		calculated("calc", calc, a);
		calc.execute();
		waitFor(() -> calc.getOut().getValue() == 15.0, "15, got " + calc.getOut());

		// A disabled input makes the result disabled but keeps the last value, 15, rather than
		// computing 6 * 3.
		a.setOut(new BStatusNumeric(6, BStatus.disabled));
		waitFor(() -> calc.getOut().getStatus().isDisabled(), "disabled, got " + calc.getOut());
		assertEquals(15.0, calc.getOut().getValue());

		// Back to ok, the result becomes 6 * 3 = 18.
		a.setOut(new BStatusNumeric(6, BStatus.ok));
		waitFor(() -> calc.getOut().getValue() == 18.0, "18, got " + calc.getOut());
		// Disabling the calculated point itself gives disabled status straight after execute, with
		// no wait.
		calc.setEnabled(false);
		calc.execute();
		assertTrue(calc.getOut().getStatus().isDisabled());
	}

	@Test
	void functionsOverNamePatternsAndConstantFormulas() throws InterruptedException {
		BNumericPoint rack1 = point("rack1", numeric(2));
		point("rack2", numeric(4));
		point("other", numeric(100));
		BCalculatedNumericPoint average = new BCalculatedNumericPoint();
		// [rack*] matches rack1 and rack2 but not other, so SUM is 2 + 4 = 6; [rack?] matches the
		// same two, so COUNT is 2 and the result is 6 / 2 = 3.
		average.setFormula("SUM([rack*]) / COUNT([rack?])");
		calculated("average", average, rack1);
		BCalculatedNumericPoint constant = new BCalculatedNumericPoint();
		// Left to right, -2 + MAX(1, 7, 3) = -2 + 7 = 5.
		constant.setFormula("-2 + MAX(1, 7, 3)");
		calculated("constant", constant, null);

		// A constant formula is evaluated once at start, with nothing to trigger it.
		waitFor(() -> constant.getOut().getValue() == 5.0, "5, got " + constant.getOut());
		average.execute();
		waitFor(() -> average.getOut().getValue() == 3.0, "3, got " + average.getOut());
	}

	@Test
	void booleanAndStringPointsEvaluateTheirFormulas() throws InterruptedException {
		BBooleanPoint on = new BBooleanPoint();
		on.setOut(new BStatusBoolean(true, BStatus.ok));
		point("on", on);
		BBooleanPoint off = new BBooleanPoint();
		off.setOut(new BStatusBoolean(false, BStatus.ok));
		point("off", off);
		BStringPoint name = new BStringPoint();
		name.setOut(new BStatusString("rack", BStatus.ok));
		point("name", name);
		BCalculatedBooleanPoint or = new BCalculatedBooleanPoint();
		// Left to right, (true & false) | true = true.
		or.setFormula("{on-id} & {off-id} | true");
		calculated("or", or, on);
		BCalculatedBooleanPoint and = new BCalculatedBooleanPoint();
		// AND(true, false) is false, and the status must stay ok: a false result is not a failure.
		and.setFormula("AND({on-id}, {off-id})");
		calculated("and", and, off);
		BCalculatedStringPoint text = new BCalculatedStringPoint();
		// Single and double quotes both delimit string literals, giving "rack" + "-" + "A".
		text.setFormula("CONCAT({name-id}, '-', \"A\")");
		calculated("text", text, name);
		or.execute();
		and.execute();
		text.execute();

		waitFor(() -> "rack-A".equals(text.getOut().getValue()), "rack-A, got " + text.getOut());
		waitFor(() -> or.getOut().getValue(), "true, got " + or.getOut());
		assertTrue(!and.getOut().getValue() && and.getOut().getStatus().isOk(), "and: " + and.getOut());

		// With both inputs now true, AND becomes true after the change to off triggers it.
		off.setOut(new BStatusBoolean(true, BStatus.ok));
		waitFor(() -> and.getOut().getValue(), "true, got " + and.getOut());
	}

	@Test
	void facetListSelectsPointsByAFacetKeyWithUpperCaseLetters() throws InterruptedException {
		BNumericPoint a = point("a", numeric(2));
		a.setFacets(BFacets.make("rackRow", "A"));
		BNumericPoint b = point("b", numeric(5));
		b.setFacets(BFacets.make("rackRow", "B"));
		BCalculatedNumericPoint sum = new BCalculatedNumericPoint();
		// Only a has rackRow = A, so the sum is 2; a result of 7 would mean b's facet value B also
		// matched.
		sum.setFormula("SUM(FACETS(rackRow, A))");
		calculated("sum", sum, a);
		sum.execute();
		waitFor(() -> sum.getOut().getValue() == 2.0, "2, got " + sum.getOut());
	}
}
