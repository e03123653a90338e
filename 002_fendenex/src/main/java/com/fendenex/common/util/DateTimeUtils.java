package com.fendenex.common.util;

import com.fendenex.environet.evo.query.DataSetQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between Date, epoch milliseconds, ZonedDateTime and text, and works out query time
 * frames. Forms without an offset use the JVM default zone, so results depend on the host's zone.
 */
public class DateTimeUtils {

	/** ISO 8601 in UTC with milliseconds, e.g. 2024-03-05T14:07:00.000Z */
	private static final DateTimeFormatter ISO_8601_UTC = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

	/** ISO 8601 with the local offset, e.g. 2024-03-05T09:07:00.000-05:00 */
	private static final DateTimeFormatter ISO_8601_LOCAL = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	/**
	 * The date form the station shows and writes into alarm note headers, e.g.
	 * "05-Mar-24 2:07 PM EST".
	 */
	private static final String NIAGARA_DISPLAY_DATE_FORMAT = "dd-MMM-yy h:mm a z";

	/**
	 * Reads an ISO 8601 timestamp with an offset or 'Z' (2024-03-05T14:07:00Z,
	 * 2024-03-05T14:07:00.000+01:00), a local timestamp without one (read in the local zone) or a
	 * plain date (its local midnight). Null when the text is null or not in one of these forms.
	 */
	public static Date getDateFromIso8601String(String iso8601) {
		if (iso8601 == null || iso8601.trim().isEmpty()) {
			return null;
		}
		// Each parser must consume the whole text, so a timestamp with an offset never falls
		// through to the local forms.
		String text = iso8601.trim();
		try {
			return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			// try the next form
		}
		try {
			// A local time inside a daylight-saving gap is moved later by the gap's length; in an
			// overlap the earlier offset is used.
			return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
					.atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			// try the next form
		}
		try {
			return Date.from(LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
					.atStartOfDay(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Null for a null date.
	 */
	public static String getIso8601TimeStamp(Date date) {
		return (date == null) ? null : getIso8601TimeStamp(date.getTime());
	}

	public static String getIso8601TimeStamp(long millis) {
		// XXX writes a zero offset as Z, so 0 gives 1970-01-01T00:00:00.000Z.
		return ISO_8601_UTC.format(Instant.ofEpochMilli(millis));
	}

	/**
	 * The time in ISO 8601 form in the local time zone. Null for a null date.
	 */
	public static String getLocalTimeStamp(Date date) {
		return (date == null) ? null : getLocalTimeStamp(date.getTime());
	}

	public static String getLocalTimeStamp(long millis) {
		return ISO_8601_LOCAL.format(getZonedDateTime(millis));
	}

	/**
	 * Parses the text with the SimpleDateFormat pattern, strictly. Null when it does not match.
	 */
	public static Date getDateFromString(String text, String format) {
		if (text == null || format == null) {
			return null;
		}
		// A new instance per call because SimpleDateFormat is not thread-safe; month names follow
		// the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		// Non-lenient, so a 31st of February is rejected instead of rolling into March.
		dateFormat.setLenient(false);
		try {
			return dateFormat.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getNiagaraDisplayDate(Date date) {
		if (date == null) {
			return null;
		}
		// English is fixed so month and AM/PM words do not change with the host locale; the zone
		// prints as the default zone's short name.
		return new SimpleDateFormat(NIAGARA_DISPLAY_DATE_FORMAT, Locale.ENGLISH).format(date);
	}

	/**
	 * Reverse of {@link #getNiagaraDisplayDate(Date)}. Null when the text is not in that form.
	 */
	public static Date getDateFromNiagaraDisplayDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			// "yy" reads a two-digit year within 80 years before and 20 after now, e.g. "24" as
			// 2024.
			return new SimpleDateFormat(NIAGARA_DISPLAY_DATE_FORMAT, Locale.ENGLISH).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static ZonedDateTime getZonedDateTime(long millis) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	/**
	 * The start of the time frame as seen at now. Periods start at local midnight; weeks on the
	 * first day of the week of the default locale. A billing cycle is taken as a calendar month. A
	 * user defined frame starts at userTimeFrameStart (milliseconds); ALL at the epoch.
	 */
	public static ZonedDateTime getBeginTime(ZonedDateTime now, DataSetQuery.TimeFrame timeFrame,
			long userTimeFrameStart) {
		if (timeFrame == null) {
			return now;
		}
		ZonedDateTime today = now.truncatedTo(ChronoUnit.DAYS);
		switch (timeFrame) {
		case LAST_24_HOURS:
			// minusHours works on the instant timeline, so this is exactly 24 elapsed hours even
			// across a daylight-saving change.
			return now.minusHours(24);
		case TODAY:
			return today;
		case YESTERDAY:
			return today.minusDays(1);
		case WEEK_TO_DATE:
			return startOfWeek(today);
		case LAST_WEEK:
			return startOfWeek(today).minusWeeks(1);
		case MONTH_TO_DATE:
		case CURRENT_BILLING_CYCLE:
			return today.withDayOfMonth(1);
		case LAST_MONTH:
		case LAST_BILLING_CYCLE:
			return today.withDayOfMonth(1).minusMonths(1);
		case YEAR_TO_DATE:
			return today.withDayOfYear(1);
		case LAST_YEAR:
			return today.withDayOfYear(1).minusYears(1);
		case ALL:
			return ZonedDateTime.ofInstant(Instant.EPOCH, now.getZone());
		case USER_DEFINED:
			return ZonedDateTime.ofInstant(Instant.ofEpochMilli(userTimeFrameStart), now.getZone());
		case NOW:
		default:
			// getEndTime also ends NOW at now, so this frame is empty.
			return now;
		}
	}

	/**
	 * The end of the time frame that begins at beginTime: one whole period after it for the
	 * closed frames (yesterday, last week, last month, last year, last billing cycle),
	 * userTimeFrameEnd (milliseconds) for a user defined frame, and now for the others.
	 */
	public static ZonedDateTime getEndTime(ZonedDateTime beginTime, ZonedDateTime now,
			DataSetQuery.TimeFrame timeFrame, long userTimeFrameEnd) {
		if (timeFrame == null) {
			return now;
		}
		switch (timeFrame) {
		case YESTERDAY:
			// plusDays keeps the local time, so across a daylight-saving change this day lasts 23
			// or 25 hours.
			return beginTime.plusDays(1);
		case LAST_WEEK:
			return beginTime.plusWeeks(1);
		case LAST_MONTH:
		case LAST_BILLING_CYCLE:
			return beginTime.plusMonths(1);
		case LAST_YEAR:
			return beginTime.plusYears(1);
		case USER_DEFINED:
			return ZonedDateTime.ofInstant(Instant.ofEpochMilli(userTimeFrameEnd), now.getZone());
		default:
			return now;
		}
	}

	/**
	 * The end of the roll-up window that starts at time. NONE and ALL do not split the time into
	 * windows, so their window never ends within any selector range.
	 */
	public static ZonedDateTime getNextTime(ZonedDateTime time, DataSetQuery.RollUp rollUp) {
		if (rollUp == null) {
			rollUp = DataSetQuery.RollUp.ALL;
		}
		switch (rollUp) {
		case ONE_MIN:
			return time.plusMinutes(1);
		case FIVE_MIN:
			return time.plusMinutes(5);
		case FIFTEEN_MIN:
			return time.plusMinutes(15);
		case THIRTY_MIN:
			return time.plusMinutes(30);
		case HOURLY:
			return time.plusHours(1);
		case DAILY:
			return time.plusDays(1);
		case WEEKLY:
			return time.plusWeeks(1);
		case MONTHLY:
			// plusMonths clamps to the month's last day: 2024-01-31 gives 2024-02-29, and chaining
			// on gives 2024-03-29.
			return time.plusMonths(1);
		case YEARLY:
			return time.plusYears(1);
		case NONE:
		case ALL:
		default:
			return time.plusYears(1000);
		}
	}

	private static ZonedDateTime startOfWeek(ZonedDateTime day) {
		// Sunday in a US locale, Monday in most European ones; previousOrSame keeps the day when
		// it already is that day.
		DayOfWeek firstDay = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
		return day.with(TemporalAdjusters.previousOrSame(firstDay));
	}
}
