package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a DataSetQuery from request parameters. $filter, $orderby, $top and $skip work as for any
 * query; $select names the data set entries, each written as
 * {@code entryName[(label[, timeframe[, rollUp[, rollUpFunction[, userTimeFrameStart, userTimeFrameEnd]]]])]}.
 * The options are given by constant or display name, the user time frame in milliseconds; an
 * empty option keeps its default, and an entry without a label is shown under its name. This is
 * why a label may not hold parentheses or commas. Example:
 * {@code $select=name,kw(Power, LAST_24_HOURS, HOURLY, AVG)}.
 */
public class DataSetQueryBuilder {

    public static DataSetQuery buildFromRequestParameters(Map<String, String> requestParams, String category) {
        Query query = QueryBuilder.buildFromRequestParameters(requestParams);
        // The select list is not copied: for a data set it names the entries instead of fields.
        DataSetQuery dataSetQuery = new DataSetQuery(query);
        dataSetQuery.setCategory(DataSetQuery.Category.lookup(category));

        if (requestParams != null && requestParams.containsKey(QueryBuilder.SELECT)) {
            // Commas inside an entry's parentheses separate its options, so only top-level commas
            // split entries; "a(x,y),b" gives "a(x,y)" and "b".
            for (String segment : splitOutsideParentheses(requestParams.get(QueryBuilder.SELECT))) {
                // A doubled or trailing comma leaves an empty segment, which names no entry and is
                // skipped.
                if (!segment.trim().isEmpty()) {
                    dataSetQuery.getEntrySelectors().add(parseEntrySelector(segment.trim()));
                }
            }
        }
        return dataSetQuery;
    }

    /**
     * The request parameters that buildFromRequestParameters reads back: those of the query, with
     * $select naming the entry selectors in full.
     */
    public static Map<String, String> toRequestParameters(DataSetQuery dataSetQuery) {
        Map<String, String> requestParams = QueryBuilder.toRequestParameters(dataSetQuery);
        if (dataSetQuery != null && !dataSetQuery.getEntrySelectors().isEmpty()) {
            List<String> segments = new ArrayList<>();
            for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
                // Null options are written empty so later options keep their position, and parsing
                // reads an empty option as its default. Both user time frame ends are always
                // written, so a selector read back has all six options.
                segments.add(entrySelector.getEntryName() + "(" + optionText(entrySelector.getEntryLabel()) + ","
                        + optionText(entrySelector.getTimeframe()) + "," + optionText(entrySelector.getRollUp()) + ","
                        + optionText(entrySelector.getRollUpFunction()) + "," + entrySelector.getUserTimeFrameStart() + ","
                        + entrySelector.getUserTimeFrameEnd() + ")");
            }
            // Replaces any $select written from the query's own parameters.
            requestParams.put(QueryBuilder.SELECT, String.join(",", segments));
        }
        return requestParams;
    }

    private static String optionText(Object option) {
        return option == null ? "" : option.toString();
    }

    /**
     * Options are split on every comma between the first '(' and the final ')', so a label holding
     * a comma shifts the later options. A segment without '(' is a bare entry name.
     */
    private static DataSetQuery.EntrySelector parseEntrySelector(String segment) {
        DataSetQuery.EntrySelector entrySelector = new DataSetQuery.EntrySelector();
        String entry = segment;
        List<String> options = new ArrayList<>();

        int open = segment.indexOf('(');
        if (open >= 0) {
            if (!segment.endsWith(")")) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_UNBALANCED_PARENTHESES, segment);
            }
            entry = segment.substring(0, open).trim();
            for (String option : segment.substring(open + 1, segment.length() - 1).split(",")) {
                options.add(option.trim());
            }
        }

        // Quotes are stripped so 'kw' and kw name the same entry.
        entrySelector.setEntryName(entry.replace("'", ""));

        if (options.size() > 0 && !options.get(0).isEmpty()) {
            entrySelector.setEntryLabel(options.get(0).replace("'", ""));
        }
        if (options.size() > 1 && !options.get(1).isEmpty()) {
            DataSetQuery.TimeFrame timeFrame = DataSetQuery.TimeFrame.lookup(options.get(1));
            // Unknown text is rejected rather than left at the default.
            if (timeFrame == null) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TIMEFRAME, options.get(1));
            }
            entrySelector.setTimeframe(timeFrame);
        }
        if (options.size() > 2 && !options.get(2).isEmpty()) {
            DataSetQuery.RollUp rollUp = DataSetQuery.RollUp.lookup(options.get(2));
            if (rollUp == null) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP, options.get(2));
            }
            entrySelector.setRollUp(rollUp);
        }
        if (options.size() > 3 && !options.get(3).isEmpty()) {
            DataSetQuery.RollUpFunction rollUpFunction = DataSetQuery.RollUpFunction.lookup(options.get(3));
            if (rollUpFunction == null) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP_FUNCTION, options.get(3));
            }
            entrySelector.setRollUpFunction(rollUpFunction);
        }
        // Both ends are needed: with only five options the user time frame is ignored, and options
        // past the sixth are never read. Unlike the others, an empty start or end is not skipped,
        // since Long.parseLong rejects "".
        if (options.size() > 5) {
            entrySelector.setUserTimeFrameStart(parseTime(options.get(4)));
            entrySelector.setUserTimeFrameEnd(parseTime(options.get(5)));
        }
        return entrySelector;
    }

    /**
     * Turns a bad number into an invalid-parameter error that names the value.
     */
    private static long parseTime(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, value);
        }
    }

    /**
     * Splits on the commas that are not inside parentheses.
     */
    private static List<String> splitOutsideParentheses(String value) {
        List<String> segments = new ArrayList<>();
        if (value == null) {
            return segments;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                segments.add(value.substring(start, i));
                start = i + 1;
            }
        }
        // The last segment is always added, so "" gives one empty segment; callers skip blanks.
        segments.add(value.substring(start));
        return segments;
    }
}
