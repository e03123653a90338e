package com.fendenex.environet.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The valid range of the Environet proxy extension of a point of another station: a reading out of
 * range is held back from the point, and passes once it has stayed out of range longer than the
 * invalid value delay.
 */
class BEnvironetNiagaraProxyExtTest {

	private final BStation station = new BStation();
	private final BNumericPoint point = new BNumericPoint();
	private final BEnvironetNiagaraProxyExt proxy = new BEnvironetNiagaraProxyExt();

	@BeforeEach
	void startStation() {
		// Every test holds readings outside 0 to 100 back from the point.
		proxy.setValidRangeMin(0);
		proxy.setValidRangeMax(100);
		point.setProxyExt(proxy);
		station.add("temp", point);
		station.startStation();
	}

	@AfterEach
	void stopStation() {
		station.stopStation();
	}

	private void read(double value) {
		proxy.readOk(new BStatusNumeric(value, BStatus.ok));
	}

	@Test
	void readingOutOfTheValidRangeIsHeldBack() {
		read(42);
		assertEquals(42.0, point.getOut().getValue());
		// NaN means no out-of-range reading is currently held.
		assertTrue(Double.isNaN(proxy.getOutOfValidRangeValue()));

		read(150);
		assertEquals(42.0, point.getOut().getValue());
		assertEquals(150.0, proxy.getOutOfValidRangeValue());

		// A second out-of-range reading also leaves the point at the last valid value. The 60 that
		// follows is back in range and clears the held value.
		read(-1);
		assertEquals(42.0, point.getOut().getValue());
		read(60);
		assertEquals(60.0, point.getOut().getValue());
		assertTrue(Double.isNaN(proxy.getOutOfValidRangeValue()));
	}

	@Test
	void readingStillOutOfRangeAfterTheDelayPassesAndTheRangeAppliesAfterTheConversion() throws InterruptedException {
		proxy.setInvalidValueDelay(BRelTime.make(200));
		read(150);
		// The first out-of-range reading is held back, so the point keeps its initial 0.
		assertEquals(0.0, point.getOut().getValue());
		// Sleeping 300 ms outlasts the 200 ms delay, so the same reading of 150 then passes.
		Thread.sleep(300);
		read(150);
		assertEquals(150.0, point.getOut().getValue());
		assertTrue(proxy.getTimeOutOfValidRange().getMillis() >= 300);

		// 60 in the device is 120 in the point: out of range.
		proxy.setConversion(BLinearConversion.make(2, 0));
		// A zero delay does not let a first out-of-range reading through: the 60 below is still
		// held back.
		proxy.setInvalidValueDelay(BRelTime.make(0));
		read(20);
		// The conversion gives 20 × 2 = 40, which is inside the range.
		assertEquals(40.0, point.getOut().getValue());
		read(60);
		assertEquals(40.0, point.getOut().getValue());
		assertEquals(120.0, proxy.getOutOfValidRangeValue());
	}
}
