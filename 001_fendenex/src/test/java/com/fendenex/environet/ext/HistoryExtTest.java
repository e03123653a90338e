/*
 * Every test shares one started station holding a history service and the EnvironetService, and
 * adds its points to one static folder under names no other test uses, since that folder is never
 * emptied. Points carry an interval-and-change history extension; the tests write inputs and read
 * the stored records back through the history database. Many assertions follow a write with no
 * wait, so change-of-value recording must finish inside the write. The final test feeds timed
 * readings straight to the history value calculator, without the station.
 */
package com.fendenex.environet.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.niagara.analytics.svc.HistoryValueCalculator;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.TableCursor;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * History extensions on points of a started station record into the station's history database,
 * on their interval and on change of value, and the records read back from it.
 */
class HistoryExtTest {

	private static final BStation station = new BStation();
	/**
	 * Never cleared between tests, so each test uses its own point names.
	 */
	private static final BFolder points = new BFolder();

	@BeforeAll
	static void startStation() {
		BFolder services = new BFolder();
		station.add("Services", services);
		services.add("HistoryService", new BHistoryService());
		services.add("EnvironetService", new BEnvironetService());
		station.add("points", points);
		station.startStation();
	}

	@AfterAll
	static void stopStation() {
		station.stopStation();
	}

	/**
	 * The history name and enabled flag are set before the point enters the running station, so
	 * the extension arrives already enabled.
	 */
	private static <T extends BControlPoint> T point(String name, T point, BHistoryExt ext) {
		ext.setHistoryName(BFormat.make(name));
		ext.setEnabled(true);
		point.add("HistoryExt", ext);
		points.add(name, point);
		return point;
	}

	private static List<BHistoryRecord> records(BHistoryExt ext) {
		List<BHistoryRecord> records = new ArrayList<>();
		BHistoryService service = (BHistoryService) ((BFolder) station.get("Services")).get("HistoryService");
		// The connection is closed when the try block ends.
		try (HistorySpaceConnection conn = service.getDatabase().getConnection(Context.NULL)) {
			BIHistory history = conn.getHistory(ext.getHistoryConfig().getId());
			// A history not yet created gives an empty list rather than an error.
			if (history != null) {
				// Null bounds on both ends query the whole history.
				TableCursor<BHistoryRecord> cursor = conn.timeQuery(history, null, null).cursor();
				while (cursor.next()) {
					// Each record is copied so the list keeps its values after the cursor and
					// connection are done.
					records.add((BHistoryRecord) cursor.get().newCopy());
				}
			}
		}
		return records;
	}

	@Test
	void numericPointIsRecordedOnItsIntervalAndOnAStatusChange() throws InterruptedException {
		BNumericIntervalCovHistoryExt ext = new BNumericIntervalCovHistoryExt();
		// A 500 ms interval lets three records appear within the 5-second wait.
		ext.setForceInterval(BRelTime.make(500));
		BNumericWritable temp = point("temp", new BNumericWritable(), ext);
		temp.setIn10(new BStatusNumeric(21.5, BStatus.ok));
		long end = System.currentTimeMillis() + 5000;
		while (records(ext).size() < 3) {
			assertTrue(System.currentTimeMillis() < end, "records: " + records(ext));
			Thread.sleep(100);
		}
		// The record of the activation, then one each interval.
		BNumericTrendRecord last = (BNumericTrendRecord) records(ext).get(2);
		assertEquals(21.5, last.getValue());
		assertTrue(last.getStatus().isOk());

		// A changed value alone waits for the interval (the tolerance is infinite); a changed
		// status is recorded at once.
		ext.setForceInterval(BRelTime.makeMinutes(15));
		int before = records(ext).size();
		temp.setIn10(new BStatusNumeric(22, BStatus.ok));
		// Checked at once: a value-only change adds nothing before the 15-minute interval.
		assertEquals(before, records(ext).size());
		temp.setIn10(new BStatusNumeric(22, BStatus.fault));
		List<BHistoryRecord> records = records(ext);
		// Exactly one new record, at index before, carrying the fault status.
		assertEquals(before + 1, records.size());
		assertTrue(((BNumericTrendRecord) records.get(before)).getStatus().isFault());
	}

	@Test
	void booleanStringAndEnumPointsAreRecordedOnEachChangeOfValue() {
		BBooleanIntervalCovHistoryExt booleanExt = new BBooleanIntervalCovHistoryExt();
		BBooleanWritable door = point("door", new BBooleanWritable(), booleanExt);
		BStringIntervalCovHistoryExt stringExt = new BStringIntervalCovHistoryExt();
		BStringWritable mode = point("mode", new BStringWritable(), stringExt);
		BEnumIntervalCovHistoryExt enumExt = new BEnumIntervalCovHistoryExt();
		BEnumWritable stage = point("stage", new BEnumWritable(), enumExt);

		door.setIn10(new BStatusBoolean(true, BStatus.ok));
		// Writing the same true again is no change of value and adds no record.
		door.setIn10(new BStatusBoolean(true, BStatus.ok));
		door.setIn10(new BStatusBoolean(false, BStatus.ok));
		mode.setIn10(new BStatusString("cooling", BStatus.ok));
		stage.setIn10(new BStatusEnum(BDynamicEnum.make(2), BStatus.ok));

		List<BHistoryRecord> doorRecords = records(booleanExt);
		// The record of the activation, then one per change.
		assertEquals(3, doorRecords.size(), doorRecords.toString());
		assertTrue(((BBooleanTrendRecord) doorRecords.get(1)).getValue());
		assertTrue(!((BBooleanTrendRecord) doorRecords.get(2)).getValue());
		List<BHistoryRecord> modeRecords = records(stringExt);
		// Only the newest record is checked, since the activation record comes first.
		assertEquals("cooling", ((BStringTrendRecord) modeRecords.get(modeRecords.size() - 1)).getValue());
		List<BHistoryRecord> stageRecords = records(enumExt);
		assertEquals(2, ((BEnumTrendRecord) stageRecords.get(stageRecords.size() - 1)).getValue().getOrdinal());
	}

	@Test
	void enablingInTheRunningStationNamesTheHistoryAfterThePointAndRepairsItsConfig() {
		BNumericIntervalCovHistoryExt ext = new BNumericIntervalCovHistoryExt();
		// An interval of zero, which enabling is expected to replace.
		ext.setForceInterval(BRelTime.make(0));
		BNumericWritable flow = new BNumericWritable();
		flow.add("HistoryExt", ext);
		BStatExt statExt = new BStatExt();
		flow.add("StatExt", statExt);
		points.add("flow", flow);
		// The uuid is set after the point is placed, for the reason given on the other tests.
		statExt.setUuid("ab-cd-ef");
		// The capacity is checked before enabling, on the config the extension starts with.
		assertEquals(40000, ext.getHistoryConfig().getCapacity().getMaxRecords());

		ext.setEnabled(true);
		// The history name is the StatExt uuid without its hyphens: "ab-cd-ef" becomes "abcdef".
		assertEquals("abcdef", ext.getHistoryName().getFormat());
		// The zero interval was replaced by 15 minutes.
		assertEquals(BRelTime.makeMinutes(15), ext.getForceInterval());
		assertTrue(ext.getActive());
		// The single record is the one written on activation.
		assertEquals(1, records(ext).size());
	}

	@Test
	void netConsumptionSplitsAReadingPairAtTheWindowBoundary() {
		ZonedDateTime begin = ZonedDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
		long t0 = begin.toInstant().toEpochMilli();
		long minute = 60_000L;
		// a meter rising 1 per minute, read at 0, 30, 75 and 120 minutes
		List<HistoryValueCalculator.Record> records = new ArrayList<>(List.of(
				new HistoryValueCalculator.Record(0, t0),
				new HistoryValueCalculator.Record(30, t0 + 30 * minute),
				new HistoryValueCalculator.Record(75, t0 + 75 * minute),
				new HistoryValueCalculator.Record(120, t0 + 120 * minute)));

		List<DataSetDto.Entry.Value> values = new HistoryValueCalculator(records, DataSetQuery.RollUpFunction.NET_CONSUMPTION, 0)
				.calculateHistoryValues(begin, begin.plusHours(2), DataSetQuery.RollUp.HOURLY);

		// Two hours rolled up hourly give two windows.
		assertEquals(2, values.size());
		// The 30→75 pair straddles the 60-minute boundary; at one per minute it is 60 there, so
		// the first hour gets 30 + 30 = 60 and the second 15 + 45 = 60.
		assertEquals("60", values.get(0).getValue());
		assertEquals("60", values.get(1).getValue());
	}
}
