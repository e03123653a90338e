/*
 * Turns a reportlet definition into chart-ready data. It checks the chart type, copies the ranges,
 * queries data sets for each data definition through DataSetService, sorts them, and shapes them
 * by chart type. getDataSets fills one label list, in first-seen order, which the table and
 * category builders use as columns or series; the time-series and latest-value builders walk each
 * data set's own entries instead. Values arrive as strings: the last value of an entry is taken as
 * its latest, and text that does not parse is treated as no number. Data sets that give nothing to
 * the chart are named in the ignored list.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Reads the data a reportlet shows and shapes it for its kind:
 * <ul>
 * <li>TABLE: a row per data set (its name, then the latest value of each entry);</li>
 * <li>LINE, AREA, SCATTER: a series per data set and entry, over time (x is epoch millis);</li>
 * <li>BAR, PIE: the data sets as categories and a series per entry of their latest values;</li>
 * <li>SIMPLE_VALUE, GAUGE, QUICK_LABEL: the latest value of each data set and entry (the first is
 * also given as text);</li>
 * <li>USER_TEXT: the user's text; USER_IMAGE: nothing.</li>
 * </ul>
 * Data sets are ordered by the reportlet's sort field (an entry label, or the data set name) and
 * method.
 */
@Service
public class ReportletDataService {

    /**
     * A sort field equal to this, or blank, sorts by display name; any other value is taken as an
     * entry label to sort by.
     */
    private static final String NAME_FIELD = "displayName";

    private final DataSetService dataSetService;

    /**
     * Lazy, so DataSetService is only created when data is first read.
     */
    public ReportletDataService(@Lazy DataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }

    public ReportletDataDto getReportletData(ReportletDto reportletDto) {
        // Same data, with no report title.
        return getReportletData(reportletDto, null);
    }

    /**
     * The report title names the report the reportlet is shown in, when there is one; the data
     * itself does not depend on it.
     */
    public ReportletDataDto getReportletData(ReportletDto reportletDto, String reportTitle) {
        if (reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }
        // A missing or unknown type stops here with REPORTLET_INVALID_TYPE before any data is
        // read.
        ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
        if (chartType == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_TYPE);
        }

        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(chartType.name());
        // The range is set for every type, user text and images included.
        reportletDataDto.setRange(getRange(reportletDto));

        if (chartType == ReportletChartType.USER_TEXT) {
            reportletDataDto.setStringData(reportletDto.getUserData());
            return reportletDataDto;
        } else if (chartType == ReportletChartType.USER_IMAGE) {
            return reportletDataDto;
        }

        // An out-parameter that getDataSets fills.
        List<String> labels = new ArrayList<>();
        List<DataSetDto> dataSets = getDataSets(reportletDto, labels);
        // Sorting happens before building, so table rows, categories and series all follow the
        // sorted order.
        sortDataSets(dataSets, reportletDto);

        switch (chartType) {
            case TABLE:
                buildTable(reportletDataDto, dataSets, labels);
                break;
            case LINE:
            case AREA:
            case SCATTER:
                buildTimeSeries(reportletDataDto, dataSets);
                break;
            case BAR:
            case PIE:
                buildCategorySeries(reportletDataDto, dataSets, labels);
                break;
            // Reached by SIMPLE_VALUE, GAUGE and QUICK_LABEL, because USER_TEXT and USER_IMAGE
            // returned above.
            default:
                buildLatestValues(reportletDataDto, dataSets);
                break;
        }
        return reportletDataDto;
    }

    // Private Methods ========================================================

    private ReportletDataDto.Range getRange(ReportletDto reportletDto) {
        // Copied as is, with no check that the bounds are in order.
        ReportletDataDto.Range range = new ReportletDataDto.Range();
        range.setMinRange(reportletDto.getMinRange());
        range.setMaxRange(reportletDto.getMaxRange());
        range.setErrorLow(reportletDto.getErrorLow());
        range.setWarnLow(reportletDto.getWarningLow());
        range.setWarnHigh(reportletDto.getWarningHigh());
        range.setErrorHigh(reportletDto.getErrorHigh());
        return range;
    }

    /**
     * The data sets of every data definition, in order; the labels of the displayed entries are
     * added to labels.
     */
    private List<DataSetDto> getDataSets(ReportletDto reportletDto, List<String> labels) {
        List<DataSetDto> dataSets = new ArrayList<>();
        // Drops duplicate labels and keeps first-seen order. For example, definitions with labels
        // Temp, Hum and then Temp, Power give Temp, Hum, Power.
        Set<String> labelSet = new LinkedHashSet<>();
        if (reportletDto.getDataDefinitions() != null) {
            for (ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                // A definition without a category fails the whole call, even after earlier
                // definitions were queried.
                if (dataDefinition.getCategory() == null) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_CATEGORY);
                }
                DataSetQuery dataSetQuery = new DataSetQuery();
                dataSetQuery.setCategory(dataDefinition.getCategory());
                if (dataDefinition.getEntries() != null) {
                    for (DataSetQuery.EntrySelector entry : dataDefinition.getEntries()) {
                        // Copies are queried, so changes the query makes to the selectors do not
                        // reach the reportlet DTO.
                        dataSetQuery.getEntrySelectors().add(copy(entry));
                    }
                }
                // Without category ids, no filter is set on the query.
                if (CollectionUtils.isNotEmpty(dataDefinition.getCategoryIds())) {
                    dataSetQuery.setFilter(new Query.QueryInFilter("categoryId", dataDefinition.getCategoryIds()));
                }
                dataSets.addAll(dataSetService.getDataSets(dataSetQuery).getResults());
                // The labels are read after the query, which fills in missing labels and expands
                // wildcards.
                for (DataSetQuery.EntrySelector entry : dataSetQuery.getEntrySelectors()) {
                    // Entries marked not displayed are still queried but add no label, so they get
                    // no table column or category series.
                    if (!entry.isNotDisplayed()) {
                        labelSet.add(entry.getEntryLabel());
                    }
                }
            }
        }
        labels.addAll(labelSet);
        return dataSets;
    }

    private static DataSetQuery.EntrySelector copy(DataSetQuery.EntrySelector entry) {
        // Field by field; a selector field not copied here does not reach the query.
        DataSetQuery.EntrySelector copy = new DataSetQuery.EntrySelector();
        copy.setEntryLabel(entry.getEntryLabel());
        copy.setEntryName(entry.getEntryName());
        copy.setTimeframe(entry.getTimeframe());
        copy.setUserTimeFrameStart(entry.getUserTimeFrameStart());
        copy.setUserTimeFrameEnd(entry.getUserTimeFrameEnd());
        copy.setRollUp(entry.getRollUp());
        copy.setRollUpFunction(entry.getRollUpFunction());
        copy.setFunction(entry.getFunction());
        copy.setNotDisplayed(entry.isNotDisplayed());
        return copy;
    }

    private void sortDataSets(List<DataSetDto> dataSets, ReportletDto reportletDto) {
        ReportletSortMethod sortMethod = CommonUtils.enumLookup(reportletDto.getSortByMethod(), ReportletSortMethod.class);
        // A missing, unknown or NONE sort method keeps the order in which the data sets were
        // returned.
        if (sortMethod == null || sortMethod == ReportletSortMethod.NONE) {
            return;
        }
        String field = reportletDto.getSortByField();
        Comparator<DataSetDto> comparator;
        if (StringUtils.isNullOrBlank(field) || NAME_FIELD.equals(field)) {
            // Case-insensitive, with a null name treated as empty. For example, beta, Alpha and a
            // null name sort as null, Alpha, beta.
            comparator = Comparator.comparing(d -> d.getDisplayName() == null ? "" : d.getDisplayName(), String.CASE_INSENSITIVE_ORDER);
        } else {
            // Sorts by the latest number of the entry with that label. A data set without that
            // entry, or whose value is not a number, has null and goes last in ascending order.
            // reversed() also reverses nullsLast, so descending puts those first: 3, null, 1 sorts
            // ascending as 1, 3, null and descending as null, 3, 1.
            comparator = Comparator.comparing(d -> latestNumber(findEntry(d, field)),
                    Comparator.nullsLast(Comparator.naturalOrder()));
        }
        if (sortMethod == ReportletSortMethod.DESCENDING) {
            comparator = comparator.reversed();
        }
        // List.sort is stable, so data sets with equal keys keep their returned order.
        dataSets.sort(comparator);
    }

    private void buildTable(ReportletDataDto reportletDataDto, List<DataSetDto> dataSets, List<String> labels) {
        ReportletDataDto.TableData tableData = new ReportletDataDto.TableData();
        // The first column holds the data set name; the others follow labels in order.
        tableData.addHeader("Name");
        labels.forEach(tableData::addHeader);
        for (DataSetDto dataSet : dataSets) {
            List<String> row = new ArrayList<>();
            row.add(dataSet.getDisplayName());
            for (String label : labels) {
                DataSetDto.Entry entry = findEntry(dataSet, label);
                String value = latestValue(entry);
                // A cell holds the latest value plus a space and the units when units are set, so
                // 21.5 with C gives 21.5 C. No entry or no value gives an empty cell.
                row.add(value == null ? "" : (entry.getUnits() == null ? value : value + " " + entry.getUnits()));
            }
            tableData.addRow(row);
        }
        reportletDataDto.setTableData(tableData);
    }

    private void buildTimeSeries(ReportletDataDto reportletDataDto, List<DataSetDto> dataSets) {
        for (DataSetDto dataSet : dataSets) {
            boolean hasData = false;
            if (dataSet.getEntries() != null) {
                for (DataSetDto.Entry entry : dataSet.getEntries()) {
                    ReportletDataDto.Series series = new ReportletDataDto.Series();
                    // Every entry of every data set is its own series, named by the data set and
                    // the entry label, for example Rack 1 Temp.
                    series.setName(dataSet.getDisplayName() + " " + entry.getLabel());
                    if (entry.getValues() != null) {
                        for (DataSetDto.Entry.Value value : entry.getValues()) {
                            Double y = toDouble(value.getValue());
                            Date time = value.getTimestamp() != null ? DateTimeUtils.getDateFromIso8601String(value.getTimestamp()) : null;
                            // A value is skipped if its text is not a number, it has no timestamp,
                            // or its timestamp parses to null. x is the timestamp in epoch
                            // milliseconds.
                            if (y != null && time != null) {
                                ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                                dataPoint.setX((double) time.getTime());
                                dataPoint.setY(y);
                                series.addData(dataPoint);
                            }
                        }
                    }
                    // A series is kept only when its data is non-null. A data set none of whose
                    // entries kept a series is listed as ignored.
                    if (series.getData() != null) {
                        reportletDataDto.addSeries(series);
                        hasData = true;
                    }
                }
            }
            if (!hasData) {
                addIgnored(reportletDataDto, dataSet);
            }
        }
    }

    private void buildCategorySeries(ReportletDataDto reportletDataDto, List<DataSetDto> dataSets, List<String> labels) {
        List<String> categories = new ArrayList<>();
        // The categories are the data set names in sorted order. Each series below has one point
        // per category, in the same order.
        for (DataSetDto dataSet : dataSets) {
            categories.add(dataSet.getDisplayName());
        }
        reportletDataDto.setCategories(categories);
        for (String label : labels) {
            ReportletDataDto.Series series = new ReportletDataDto.Series();
            series.setName(label);
            for (DataSetDto dataSet : dataSets) {
                ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                dataPoint.setName(dataSet.getDisplayName());
                // y is null when the data set has no entry with this label or its latest value is
                // not a number. The point is still added, so positions line up with the
                // categories.
                dataPoint.setY(latestNumber(findEntry(dataSet, label)));
                series.addData(dataPoint);
            }
            reportletDataDto.addSeries(series);
        }
        // A data set with no number under any label stays a category but is also listed as
        // ignored.
        for (DataSetDto dataSet : dataSets) {
            boolean hasNumber = false;
            for (String label : labels) {
                hasNumber |= latestNumber(findEntry(dataSet, label)) != null;
            }
            if (!hasNumber) {
                addIgnored(reportletDataDto, dataSet);
            }
        }
    }

    private void buildLatestValues(ReportletDataDto reportletDataDto, List<DataSetDto> dataSets) {
        for (DataSetDto dataSet : dataSets) {
            // A data set with no entries adds no series and is listed as ignored.
            if (dataSet.getEntries() == null || dataSet.getEntries().isEmpty()) {
                addIgnored(reportletDataDto, dataSet);
                continue;
            }
            for (DataSetDto.Entry entry : dataSet.getEntries()) {
                String value = latestValue(entry);
                // Only the first non-null latest value, in sorted order, becomes the text value,
                // with units appended as in the table.
                if (reportletDataDto.getStringData() == null && value != null) {
                    reportletDataDto.setStringData(entry.getUnits() == null ? value : value + " " + entry.getUnits());
                }
                ReportletDataDto.Series series = new ReportletDataDto.Series();
                series.setName(dataSet.getDisplayName() + " " + entry.getLabel());
                ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                // The point keeps the raw text as its name; y is null when that text is not a
                // number.
                dataPoint.setName(value);
                dataPoint.setY(toDouble(value));
                series.addData(dataPoint);
                reportletDataDto.addSeries(series);
            }
        }
    }

    private static void addIgnored(ReportletDataDto reportletDataDto, DataSetDto dataSet) {
        // The list is created on first use, so it stays null when nothing was ignored.
        if (reportletDataDto.getIgnoredDataSets() == null) {
            reportletDataDto.setIgnoredDataSets(new ArrayList<>());
        }
        reportletDataDto.getIgnoredDataSets().add(dataSet.getDisplayName());
    }

    private static DataSetDto.Entry findEntry(DataSetDto dataSet, String label) {
        if (dataSet.getEntries() != null) {
            for (DataSetDto.Entry entry : dataSet.getEntries()) {
                // A null label matches no entry; the first entry with an equal label wins.
                if (label != null && label.equals(entry.getLabel())) {
                    return entry;
                }
            }
        }
        return null;
    }

    private static String latestValue(DataSetDto.Entry entry) {
        if (entry == null || entry.getValues() == null || entry.getValues().isEmpty()) {
            return null;
        }
        // The last value in the list is taken as the latest.
        return entry.getValues().get(entry.getValues().size() - 1).getValue();
    }

    private static Double latestNumber(DataSetDto.Entry entry) {
        return toDouble(latestValue(entry));
    }

    private static Double toDouble(String value) {
        if (value == null) {
            return null;
        }
        try {
            // The text is trimmed first, so " 3.5 " gives 3.5. Text such as n/a gives null instead
            // of an error.
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
