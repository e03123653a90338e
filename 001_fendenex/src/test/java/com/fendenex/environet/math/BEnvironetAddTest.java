package com.fendenex.environet.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An add block in a started station: two writables linked to its inputs, their values set, and
 * the block's output is the sum of the valid inputs.
 */
class BEnvironetAddTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh station.
	 */
	private final BStation station = new BStation();

	@AfterEach
	void stopStation() {
		station.stopStation();
	}

	@Test
	void outputIsTheSumOfTheLinkedInputs() {
		BFolder logic = new BFolder();
		station.add("Logic", logic);
		BNumericWritable a = new BNumericWritable();
		BNumericWritable b = new BNumericWritable();
		BEnvironetAdd add = new BEnvironetAdd();
		logic.add("a", a);
		logic.add("b", b);
		logic.add("add", add);
		// The links are made before the start, so the block sees the writables' values from the
		// first set on.
		add.add(null, add.makeLink(a, BNumericWritable.out, BEnvironetAdd.inA, null));
		add.add(null, add.makeLink(b, BNumericWritable.out, BEnvironetAdd.inB, null));
		station.startStation();

		// The output is read straight after the set, so the block must recompute during the set.
		a.set(BDouble.make(3));
		BStatusNumeric out = add.getOut();
		// Only one input holds a value: one valid input is enough for an add block.
		assertTrue(out.getStatus().isOk());
		assertEquals(3.0, out.getValue());

		b.set(BDouble.make(4.5));
		assertTrue(add.getOut().getStatus().isOk());
		assertEquals(7.5, add.getOut().getValue());

		a.set(BDouble.make(-1));
		// -1 + 4.5 = 3.5: a negative input counts like any other value.
		assertEquals(3.5, add.getOut().getValue());
	}
}
