/*
 * addCalculatedEntriesToDataSet walks the query's entry selectors in order. For each one that has
 * a function and whose label is not yet in the data set, calculate parses the function, finds the
 * argument entries by label through findEntry, and folds their toNumber values position by
 * position with combine. Each new entry joins the data set's list, so a later function can name
 * the label of an earlier calculated entry.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds the calculated entries of a data set: an entry selector with a function, written
 * "NAME(label, label, ...)", gets an entry whose values combine, position by position, the
 * numeric values of the entries with those labels (which is why labels may hold no parentheses or
 * commas). NAME is one of the roll-up functions SUM, AVG, MIN or MAX. The timestamps are those of
 * the first named entry; a position where any named entry has no numeric value is left out.
 */
public final class DataSetCalculatedEntryHelper {

    private DataSetCalculatedEntryHelper() {
    }

    public static void addCalculatedEntriesToDataSet(DataSetDto dataSetDto, DataSetQuery dataSetQuery) {
        // Without a data set, a query or selectors there is nothing to compute, and the call does
        // nothing.
        if (dataSetDto == null || dataSetQuery == null || dataSetQuery.getEntrySelectors() == null) {
            return;
        }
        // An empty list is created so that calculated entries can be appended even when the data
        // set had no entries.
        if (dataSetDto.getEntries() == null) {
            dataSetDto.setEntries(new ArrayList<>());
        }

        for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
            String function = entrySelector.getFunction();
            // An entry already present under the selector's label is kept as it is, so the value
            // is neither computed again nor added twice.
            if (StringUtils.isNullOrBlank(function) || findEntry(dataSetDto, entrySelector.getEntryLabel()) != null) {
                continue;
            }
            DataSetDto.Entry calculated = calculate(dataSetDto, function.trim());
            // calculate returns null for a malformed function or a missing argument; the selector
            // is then dropped without an error.
            if (calculated != null) {
                calculated.setLabel(entrySelector.getEntryLabel());
                calculated.setName(entrySelector.getEntryName());
                dataSetDto.getEntries().add(calculated);
            }
        }
    }

    private static DataSetDto.Entry calculate(DataSetDto dataSetDto, String function) {
        int open = function.indexOf('(');
        // open is -1 when there is no '(' and 0 when nothing comes before it, so both "SUM a" and
        // "(a,b)" are rejected.
        if (open <= 0 || !function.endsWith(")")) {
            return null;
        }
        DataSetQuery.RollUpFunction rollUpFunction =
                DataSetQuery.RollUpFunction.lookup(function.substring(0, open).trim().toUpperCase(Locale.ROOT));
        if (rollUpFunction == null) {
            return null;
        }

        List<DataSetDto.Entry> arguments = new ArrayList<>();
        // "SUM(a, b)" splits into "a" and " b", and each label is trimmed. split drops trailing
        // empty strings, so "SUM(a,)" has one argument and "SUM(,)" has none.
        for (String label : function.substring(open + 1, function.length() - 1).split(",")) {
            DataSetDto.Entry argument = findEntry(dataSetDto, label.trim());
            // A single unknown label, or a named entry without values, abandons the whole
            // calculated entry.
            if (argument == null || argument.getValues() == null) {
                return null;
            }
            arguments.add(argument);
        }
        // This is reached for an argument list such as "(,)", whose split yields no labels at all.
        if (arguments.isEmpty()) {
            return null;
        }

        DataSetDto.Entry first = arguments.get(0);
        DataSetDto.Entry result = new DataSetDto.Entry();
        // The units are copied from the first argument only.
        result.setUnits(first.getUnits());
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        // The first argument sets the number of positions; a position past the end of a shorter
        // argument reads as null and is dropped.
        for (int i = 0; i < first.getValues().size(); i++) {
            BigDecimal combined = null;
            int count = 0;
            for (DataSetDto.Entry argument : arguments) {
                BigDecimal number = i < argument.getValues().size() ? toNumber(argument.getValues().get(i).getValue()) : null;
                if (number == null) {
                    // One non-numeric value clears the running result and stops the loop, so the
                    // whole position is left out and not computed from the remaining arguments.
                    combined = null;
                    break;
                }
                combined = combine(rollUpFunction, combined, number);
                count++;
            }
            if (combined != null) {
                // count equals the number of arguments here. Averaging 1, 2 and 2 gives 5 / 3 =
                // 1.666666666666667 at DECIMAL64's 16 digits.
                if (rollUpFunction == DataSetQuery.RollUpFunction.AVG) {
                    combined = combined.divide(BigDecimal.valueOf(count), java.math.MathContext.DECIMAL64);
                }
                // stripTrailingZeros plus toPlainString turn a sum such as 2.50 + 1.50 = 4.00 into
                // "4" and avoid exponent notation; the timestamp is taken from the first argument
                // at the same position.
                values.add(new DataSetDto.Entry.Value(combined.stripTrailingZeros().toPlainString(),
                        first.getValues().get(i).getTimestamp()));
            }
        }
        result.setValues(values);
        return result;
    }

    private static BigDecimal combine(DataSetQuery.RollUpFunction rollUpFunction, BigDecimal combined, BigDecimal number) {
        // The first number at a position starts the result, whatever the function.
        if (combined == null) {
            return number;
        }
        switch (rollUpFunction) {
            case MIN:
                return combined.min(number);
            case MAX:
                return combined.max(number);
            case SUM:
            case AVG:
                return combined.add(number);
            default:
                return null;
        }
    }

    /**
     * The value is trimmed first, so " 3.5 " parses; null or text such as "n/a" gives null, which
     * drops the position.
     */
    private static BigDecimal toNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the first entry whose label is exactly equal, compared case-sensitively; a null
     * label matches nothing.
     */
    private static DataSetDto.Entry findEntry(DataSetDto dataSetDto, String label) {
        if (label != null && dataSetDto.getEntries() != null) {
            for (DataSetDto.Entry entry : dataSetDto.getEntries()) {
                if (label.equals(entry.getLabel())) {
                    return entry;
                }
            }
        }
        return null;
    }
}
