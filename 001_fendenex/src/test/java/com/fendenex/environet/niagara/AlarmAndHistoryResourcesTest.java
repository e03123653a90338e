/*
 * A shared station is started in a temporary home, and before the tests two alarms are routed to
 * the module's alarm service and two numeric trend histories of two records each are written to
 * the history database. The tests then drive the station's alarm, alarm class, alarm summary,
 * history and history summary resources through StationRequests and read the replies as DTOs. The
 * uuids of the routed alarms are kept so listings can be narrowed to these two, as other alarms
 * may be present. Some tests change shared state, deleting an alarm class or a history summary,
 * which later tests see.
 */
package com.fendenex.environet.niagara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmClassService;
import com.fendenex.environet.util.AlarmUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Station side: alarms, alarm classes, alarm summaries, histories, history summaries. */
class AlarmAndHistoryResourcesTest {

	@TempDir
	static Path home;

	private static StationRequests station;
	/**
	 * Encoded uuids of the two routed alarms, matched against each listed alarm's category id by
	 * raisedAlarms and used to look the records up through AlarmUtils.
	 */
	private static final List<String> alarmIds = new ArrayList<>();

	@BeforeAll
	static void startStation() throws Exception {
		station = new StationRequests(home);
		BComponentSpace space = station.launcher.getStation().getComponentSpace();

		// two alarms, routed as an alarm source does, to the alarm service the module works with (it
		// keeps the first one it finds in the JVM)
		BAlarmService alarmService = AlarmUtils.getAlarmService();
		for (String source : new String[] {"/Services/EnvironetService", "/Services/DataHelper"}) {
			BAlarmRecord alarm = new BAlarmRecord();
			BUuid uuid = BUuid.make();
			// The same encoded uuid later shows up as the alarm's category id in the resource
			// replies.
			alarmIds.add(uuid.encodeToString());
			alarm.setUuid(uuid);
			alarm.setTimestamp(BAbsTime.now());
			// The source is an ord to the component's slot path, so the two alarms have different
			// sources and, as checked later, their own summaries.
			alarm.setSource(BOrdList.make(new BOrd[] {BOrd.make("station:|slot:" + source)}));
			alarm.setAlarmClass("defaultAlarmClass");
			alarm.setSourceState(BSourceState.offnormal);
			alarmService.routeAlarm(alarm);
		}

		// two trends with two records each, appended as a history extension does
		BHistoryService historyService = (BHistoryService) space.findBySlotPath("/Services/HistoryService");
		// The connection is closed by try-with-resources once both histories are written.
		try (HistorySpaceConnection connection = historyService.getDatabase().getConnection(Context.NULL)) {
			for (String name : new String[] {"zone1", "zone2"}) {
				// The history id, such as /station/zone1, serves as the history summary category
				// id in the filter and the delete path below.
				BIHistory history = connection.createHistory(new BHistoryConfig(BHistoryId.make("/station/" + name), BTypeSpec.make(BNumericTrendRecord.TYPE)));
				// Timestamps of 1,000,000 and 2,000,000 ms with values 20.5 and 21.5; the listing
				// below expects 20.5, the earlier record, first.
				connection.append(history, new BNumericTrendRecord().set(BAbsTime.make(1_000_000L), 20.5, BStatus.ok));
				connection.append(history, new BNumericTrendRecord().set(BAbsTime.make(2_000_000L), 21.5, BStatus.ok));
			}
		}
	}

	@AfterAll
	static void stopStation() {
		if (station != null) {
			station.stop();
		}
	}

	@Test
	void alarmsAreListedAndOneIsAcknowledged() throws Exception {
		List<AlarmDto> alarms = raisedAlarms();
		assertEquals(2, alarms.size());
		String id = alarms.get(0).getCategoryId();

		AlarmDto ack = new AlarmDto();
		ack.setCategoryId(id);
		ack.setAcknowledged(true);
		ack.setAcknowledgedBy("admin");
		station.read(station.send("PUT", "/alarms/" + id, null, ack), AlarmDto.class);

		AlarmDto read = station.read(station.send("GET", "/alarms/" + id), AlarmDto.class);
		assertTrue(read.isAcknowledged());
		assertEquals("admin", read.getAcknowledgedBy());

		AlarmDto otherId = new AlarmDto();
		otherId.setCategoryId("not-" + id);
		// A body whose category id differs from the one in the path is refused with 409.
		NiagaraResponseDto mismatch = station.send("PUT", "/alarms/" + id, null, otherId);
		assertEquals(409, mismatch.getStatus());
	}

	@Test
	void alarmClassesAndSummariesCountTheAlarms() throws Exception {
		QueryResult<?> classes = station.read(station.send("GET", "/alarm-classes"), QueryResult.class, AlarmClassDto.class);
		AlarmClassDto defaultClass = (AlarmClassDto) classes.getResults().get(0);
		assertEquals("defaultAlarmClass", defaultClass.getName());
		// At least two, since other alarms in the default class may be counted too.
		assertTrue(defaultClass.getTotalAlarmCount() >= 2);

		// a service that read the classes before sees those made after (a point's alarm is filed by its own)
		AlarmClassService reader = new AlarmClassService();
		// The reader is made before critical exists and finds nothing, yet afterwards finds the
		// class created through the resource.
		assertNull(reader.getAlarmClass("critical", null));
		for (String id : new String[] {"critical", "minor"}) {
			AlarmClassDto created = new AlarmClassDto();
			created.setId(id);
			created.setName(id.toUpperCase());
			station.read(station.send("POST", "/alarm-classes", null, created), AlarmClassDto.class);
		}
		station.send("DELETE", "/alarm-classes/minor");
		assertEquals("CRITICAL", station.read(station.send("GET", "/alarm-classes/critical"), AlarmClassDto.class).getName());
		assertEquals("CRITICAL", reader.getAlarmClass("critical", null).getName());
		// Two: the default class and critical, minor having been deleted.
		assertEquals(2, station.read(station.send("GET", "/alarm-classes"), QueryResult.class, AlarmClassDto.class).getTotalCount());

		// one summary a source
		QueryResult<?> summaries = station.read(station.send("GET", "/alarm-summaries"), QueryResult.class, AlarmSummaryDto.class);
		List<String> summaryIds = summaries.getResults().stream().map(s -> ((AlarmSummaryDto) s).getCategoryId()).collect(Collectors.toList());
		for (AlarmDto alarm : raisedAlarms()) {
			// Each raised alarm's summary id must appear among the summaries, the two alarms
			// having different sources.
			assertTrue(summaryIds.contains(alarm.getAlarmSummaryCategoryId()));
		}
	}

	@Test
	void settingTheSourceNameKeepsTheAlarmsNotes() throws Exception {
		AlarmDto.Note note = new AlarmDto.Note();
		note.setCreatedBy("admin");
		note.setCreatedTime(new Date());
		note.setNote("fan replaced");
		// Notes are stored first, then the source name is set, and the record is fetched again for
		// each step, so the final checks show that setting the source name kept the notes in the
		// alarm data.
		AlarmUtils.setNotes(AlarmUtils.getAlarmRecord(alarmIds.get(1)), new ArrayList<>(List.of(note)));

		AlarmUtils.setSourceName(AlarmUtils.getAlarmRecord(alarmIds.get(1)), "Data Helper 2");

		BAlarmRecord stored = AlarmUtils.getAlarmRecord(alarmIds.get(1));
		assertEquals("Data Helper 2", stored.getAlarmData().get("sourceName").toString());
		assertEquals("fan replaced", AlarmUtils.getNotes(stored, null).get(0).getNote());
	}

	/** The alarms raised here, as the station lists them. */
	private static List<AlarmDto> raisedAlarms() throws Exception {
		QueryResult<?> alarms = station.read(station.send("GET", "/alarms"), QueryResult.class, AlarmDto.class);
		return alarms.getResults().stream().map(AlarmDto.class::cast).filter(a -> alarmIds.contains(a.getCategoryId())).collect(Collectors.toList());
	}

	@Test
	void historiesAndTheirSummariesAreRead() throws Exception {
		QueryResult<?> summaries = station.read(station.send("GET", "/history-summaries"), QueryResult.class, HistorySummaryDto.class);
		assertEquals(2, summaries.getTotalCount());

		// The $filter query parameter names the history summary; zone1's two records come back
		// with the value as a string.
		QueryResult<?> records = station.read(station.send("GET", "/histories", Map.of("$filter", "historySummaryCategoryId eq '/station/zone1'"), null),
				QueryResult.class, HistoryDto.class);
		assertEquals(2, records.getTotalCount());
		assertEquals("20.5", ((HistoryDto) records.getResults().get(0)).getValue());

		// the web app appends the category id to the path
		assertEquals(2, station.send("DELETE", "/history-summaries//station/zone2").getStatus() / 100);
		// One summary is left, zone1.
		assertEquals(1, station.read(station.send("GET", "/history-summaries"), QueryResult.class, HistorySummaryDto.class).getTotalCount());

		NiagaraResponseDto unfiltered = station.send("GET", "/histories");
		// Listing histories without a filter on the summary id is refused with 409 and a message.
		assertEquals(409, unfiltered.getStatus());
		assertEquals("Query missing history summary category id.", unfiltered.getPayload());
	}
}
