package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.util.PointUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendRecord;

/** Given a list of trend records, this class calculates the history values
 * with the correct roll-ups.
 */
public class HistoryValueCalculator
{
    /**
     * Upper bound on records scanned forward when a counter reading drops below the previous one.
     */
    static final int MAX_LOOK_AHEAD_RECORDS = 10;
    private List<Record> trendRecords;
    private DataSetQuery.RollUpFunction ruFunction;
    private int precision;
    /**
     * Cursor and aggregates are fields because the look-ahead moves the cursor and swaps the
     * current record while the main loop runs.
     */
    private int cursorIndex = 0;
    private Record currentRecord;
    private Record previousRecord;

    private int count = 0;
    private double sum = 0;
    /**
     * Min and max start at opposite extremes so the first record sets both.
     */
    private double min = Double.MAX_VALUE;
    private double max = -Double.MAX_VALUE;
    private long minTime = 0;
    private long maxTime = 0;

    private double netConsumption = 0;

    /**
     * Holds the value and time of one trend record; only the numeric value is used in the
     * roll-ups.
     */
    public static class Record {
        private Double numericValue;
        private Boolean booleanValue;
        private String stringValue;
        private long timestamp;

        Record(BTrendRecord record) {
            if (record instanceof BNumericTrendRecord) {
                numericValue = ((BNumericTrendRecord) record).getValue();
            } else if (record instanceof BBooleanTrendRecord) {
                booleanValue = ((BBooleanTrendRecord) record).getValue();
            } else if (record instanceof BEnumTrendRecord) {
                stringValue = ((BEnumTrendRecord) record).getValue().getDisplayTag(null);
            } else if (record instanceof BStringTrendRecord) {
                stringValue = ((BStringTrendRecord) record).getValue();
            }
            // Numeric value stays null for boolean, enum and string records, and addRecord unboxes
            // it, so those records fail there.
            timestamp = record.getTimestamp().getMillis();
        }

        public Record(double value, long timestamp) {
            numericValue = value;
            this.timestamp = timestamp;
        }

        public Double getNumericValue() {
            return numericValue;
        }

        Boolean getBooleanValue() { return booleanValue; }

        String getStringValue() { return stringValue; }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Records are expected in ascending time order; the loop stops at the first one after the
     * selector end.
     */
    public HistoryValueCalculator(List<Record> trendRecords, DataSetQuery.RollUpFunction ruFunction, int precision) {
        this.trendRecords = trendRecords;
        this.ruFunction = ruFunction;
        this.precision = precision;
    }

    /**
     * Every aggregate is reset first so one calculator can be reused for several selectors.
     */
    public List<DataSetDto.Entry.Value> calculateHistoryValues(ZonedDateTime selectorBeginTime,
                                                               ZonedDateTime selectorEndTime, DataSetQuery.RollUp rollup)
    {
        List<DataSetDto.Entry.Value> historyValues = new ArrayList<>();
        cursorIndex = 0;
        currentRecord = null;
        previousRecord = null;
        count = 0;
        sum = 0;
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        minTime = 0;
        maxTime = 0;
        netConsumption = 0;

        ZonedDateTime rollupBeginTime = selectorBeginTime;
        // First roll-up window runs from the selector begin to the next rollup step.
        ZonedDateTime rollupEndTime = DateTimeUtils.getNextTime(rollupBeginTime, rollup);
        Record record;

        for (cursorIndex = 0; cursorIndex < trendRecords.size(); ++cursorIndex) {
            record = trendRecords.get(cursorIndex);

            // Get out of the loop once we reach the end of our Selector date range
            if (selectorEndTime.isBefore(DateTimeUtils.getZonedDateTime(record.getTimestamp()))) {
                break;
            }

            // Keep track of current & previous to be used for interpolation
            previousRecord = currentRecord;
            currentRecord = record;

            // NetConsumption can not be calculated unless there are at least two consecutive trend records
            if (!(ruFunction == DataSetQuery.RollUpFunction.NET_CONSUMPTION && previousRecord == null)) {
                ZonedDateTime currentRecordTime = DateTimeUtils.getZonedDateTime(currentRecord.getTimestamp());
                // Have we reached a point where the current trend record's
                // time is beyond current roll-up end time?
                if (currentRecordTime.isAfter(rollupEndTime)) {
                    // We need to create the roll-up value for the previous roll-up time range
                    addHistoryValue(historyValues, rollupEndTime.toInstant().toEpochMilli(), null);

                    // Move the current and new roll-up times to the next time range until the
                    // trend record time falls within the new roll-up range
                    currentRecordTime = DateTimeUtils.getZonedDateTime(currentRecord.getTimestamp());
                    // Steps over empty windows, which produce no value since count is zero.
                    while (currentRecordTime.isAfter(rollupEndTime)) {
                        rollupBeginTime = rollupEndTime;
                        rollupEndTime = DateTimeUtils.getNextTime(rollupEndTime, rollup);
                    }
                }

                addRecord(currentRecord, rollupBeginTime);
            }
        }

        // At the end of the loop, add one more history value using the end time of
        // the selector.
        addHistoryValue(historyValues, selectorEndTime.toInstant().toEpochMilli(), rollupEndTime);

        return historyValues;
    }

    /**
     * Windows with no records are skipped entirely; MAX and MIN report the time of the extreme
     * record instead of the window end.
     */
    private void addHistoryValue(List<DataSetDto.Entry.Value> historyValues, Long timestamp, ZonedDateTime rollupEndTime)
    {
        if (count > 0) {
            String formattedValue = null;
            if (ruFunction == DataSetQuery.RollUpFunction.AVG) {
                formattedValue = PointUtils.formatContinuousValue(sum / count, precision);
            } else if (ruFunction == DataSetQuery.RollUpFunction.MAX) {
                formattedValue = PointUtils.formatContinuousValue(max, precision);
                timestamp = maxTime;
            } else if (ruFunction == DataSetQuery.RollUpFunction.MIN) {
                formattedValue = PointUtils.formatContinuousValue(min, precision);
                timestamp = minTime;
            } else if (ruFunction == DataSetQuery.RollUpFunction.SUM) {
                formattedValue = PointUtils.formatContinuousValue(sum, precision);
            } else if (ruFunction == DataSetQuery.RollUpFunction.NET_CONSUMPTION) {
                // A null rollupEndTime means a boundary was crossed mid-loop, so consumption is
                // interpolated up to the boundary.
                if (rollupEndTime == null) {
                    // A roll-up boundary was crossed while looping through the history data.
                    // Interpolate up to the given timestamp.
                    netConsumption += getNetConsumption(previousRecord, currentRecord,
                            DateTimeUtils.getZonedDateTime(timestamp), true);
                    if (trendRecords.size() > cursorIndex) {
                        currentRecord = trendRecords.get(cursorIndex);
                    }
                } else if (currentRecord != null && DateTimeUtils.getZonedDateTime(currentRecord.getTimestamp())
                        .isBefore(rollupEndTime)
                        && DateTimeUtils.getZonedDateTime(currentRecord.getTimestamp()).isBefore(DateTimeUtils.getZonedDateTime(timestamp))) {
                    // Interpolates toward the record under the cursor when the last record sits
                    // before both the window end and the closing time.
                    if (trendRecords.size() > cursorIndex) {
                        // When current is before the roll-up end and the given timestamp, interpolate
                        // towards the next trend record up to the given timestamp
                        previousRecord = currentRecord;
                        currentRecord = trendRecords.get(cursorIndex);
                        netConsumption += getNetConsumption(previousRecord, currentRecord,
                                DateTimeUtils.getZonedDateTime(timestamp), true);
                    }
                }
                formattedValue = PointUtils.formatContinuousValue(netConsumption, precision);
            }

            if (formattedValue != null) {
                DataSetDto.Entry.Value historyValue = new DataSetDto.Entry.Value(formattedValue,
                        DateTimeUtils.getIso8601TimeStamp(timestamp.longValue()));

                historyValues.add(historyValue);
            }

            // Aggregates are cleared only when a value was due, so an empty window carries nothing
            // over.
            count = 0;
            sum = 0;
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            minTime = 0;
            maxTime = 0;
            netConsumption = 0;
        }
    }

    private void addRecord(Record record, ZonedDateTime rollupBeginTime)
    {
        // Unboxes the numeric value; a record without one throws here.
        double currentValue = record.getNumericValue();
        ZonedDateTime currentRecordTime = DateTimeUtils.getZonedDateTime(record.getTimestamp());
        count++;
        sum += currentValue;
        if (currentValue < min)
        {
            min = currentValue;
            minTime = currentRecordTime.toInstant().toEpochMilli();
        }
        if (currentValue > max)
        {
            max = currentValue;
            maxTime = currentRecordTime.toInstant().toEpochMilli();
        }
        if (ruFunction == DataSetQuery.RollUpFunction.NET_CONSUMPTION) {
            // The first record of a window that starts after the window begin takes the delta from
            // the window begin onward, without look-ahead.
            if (count == 1 && currentRecordTime.isAfter(rollupBeginTime))
            {
                double wholeDelta = getNetConsumption(previousRecord, currentRecord, null, false);
                if (DateTimeUtils.getZonedDateTime(previousRecord.getTimestamp()).isBefore(rollupBeginTime)) {
                    // Only the portion after the window begin belongs to this window.
                    wholeDelta -= getNetConsumption(previousRecord, currentRecord, rollupBeginTime, false);
                }
                netConsumption += wholeDelta;
            }
            else
            {
                netConsumption += getNetConsumption(previousRecord, currentRecord, null, true);
                // The look-ahead may have advanced the cursor, so the current record is reloaded
                // from it.
                if (trendRecords.size() > cursorIndex) {
                    currentRecord = trendRecords.get(cursorIndex);
                }
            }
        }
    }

    /**
     * Returns the rise between two readings; a drop triggers a look-ahead for a reading at or
     * above the previous one.
     */
    private double getNetConsumption(Record previousRecord, Record currentRecord,
                                     ZonedDateTime targetTimeForInterpolation, boolean useLookAhead)
    {
        double netConsumption = 0;

        if (previousRecord != null && currentRecord != null)
        {
            // Need to extract the values from records each time, as they might change
            //      due to the look-ahead algorithm
            ZonedDateTime previousRecordTime = DateTimeUtils.getZonedDateTime(previousRecord.getTimestamp());
            double previousRecordValue = previousRecord.getNumericValue();
            ZonedDateTime currentRecordTime = DateTimeUtils.getZonedDateTime(currentRecord.getTimestamp());
            double currentRecordValue = currentRecord.getNumericValue();

            // Values are read here, not cached, since the look-ahead may replace the current
            // record.
            if(currentRecordValue >= previousRecordValue)
            {
                netConsumption = calculateNetConsumption(previousRecordTime, previousRecordValue,
                        currentRecordTime, currentRecordValue,
                        targetTimeForInterpolation);
            }
            else if(useLookAhead)
            {
                // Look ahead past the cursor and grab the new current record
                //    once a record is not less than the previous record.
                double originalCurrentRecordValue = currentRecordValue;  // For use if look-ahead doesn't find anything valid
                int lookAheadCount; // outside of loop for use after
                // Scans at most 10 records past the cursor and stops at the end of the list.
                for (lookAheadCount = 1; lookAheadCount <= MAX_LOOK_AHEAD_RECORDS
                        && trendRecords.size() > cursorIndex + lookAheadCount; ++lookAheadCount)
                {
                    currentRecord = trendRecords.get(cursorIndex + lookAheadCount);
                    currentRecordTime = DateTimeUtils.getZonedDateTime(currentRecord.getTimestamp());
                    currentRecordValue = currentRecord.getNumericValue();

                    if(currentRecordValue >= previousRecordValue)
                    {
                        break;
                    }
                }

                if(currentRecordValue >= previousRecordValue)
                {
                    // Found a valid record in the look-ahead, so move the cursor up to it & calc
                    cursorIndex += lookAheadCount;
                    netConsumption = calculateNetConsumption(previousRecordTime, previousRecordValue,
                            currentRecordTime, currentRecordValue,
                            targetTimeForInterpolation);
                }
                else
                {
                    // Didn't find a valid net consumption roll-up. If we have a target time for interpolation,
                    //   assume a 0 net consumption. Otherwise just return the current record value
                    if(targetTimeForInterpolation == null)
                    {
                        netConsumption = originalCurrentRecordValue;
                    }
                }
            }
        }

        return netConsumption;
    }

    /**
     * Difference between readings, or interpolated at the target time when that is not before the
     * previous reading; e.g. 100 at 0 min, 160 at 60 min, target 30 min gives 30.
     */
    private static double calculateNetConsumption(ZonedDateTime previousRecordTime,
                                                  double previousRecordValue,
                                                  ZonedDateTime currentRecordTime, double currentRecordValue,
                                                  ZonedDateTime targetTimeForInterpolation)
    {
        double netConsumption;
        if (targetTimeForInterpolation != null && !targetTimeForInterpolation.isBefore(previousRecordTime))
        {
            // Use linear interpolation to calculate the value of the current record
            // based on the target time
            double endInterpolateVal = Environet.interpolate(previousRecordTime.toInstant().toEpochMilli(),
                        previousRecordValue, currentRecordTime.toInstant().toEpochMilli(), currentRecordValue,
                        targetTimeForInterpolation.toInstant().toEpochMilli());
            netConsumption = endInterpolateVal - previousRecordValue;
        }
        else
        {
            netConsumption = currentRecordValue - previousRecordValue;
        }

        return netConsumption;
    }
}
