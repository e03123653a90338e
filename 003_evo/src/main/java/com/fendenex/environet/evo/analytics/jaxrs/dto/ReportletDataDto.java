/*
 * Carries one reportlet's result to a client, serialized by JAXB straight from its fields: chart
 * series of named x/y points, category labels, an optional table, a display message and the
 * chart's range bands. Lombok generates the accessors, equals and hashCode. Each add method
 * creates its list on first use, so a list that is never added to stays null rather than empty,
 * and callers reading it must allow for null.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletDataDto {
    private List<Series> series; // Can be one or many
    private List<String> categories; // Can be one or many
    private List<String> ignoredDataSets; // Names in the data set that are ignored
    private TableData tableData;
    private String stringData;  // message to display.
    private Range range;    // Range of Chart
    private String chartType;


    public ReportletDataDto() {
    }

    /**
     * getSeries returns null until the first series is added here.
     */
    public void addSeries(Series seriesToAdd) {
        if (series == null) {
            series = new ArrayList<>();
        }

        series.add(seriesToAdd);
    }

    /**
     * Returns null rather than throwing when no series exist or idx is past the end; with two
     * series, index 1 returns the second and index 2 returns null.
     */
    public Series getSeriesAtIndex(int idx) {
        if (series != null && series.size() > idx) {
            return series.get(idx);
        }

        return null;
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Series {
        private String name;
        private List<DataPoint> data;
        private PointDto xPoint;
        private PointDto yPoint;

        public Series() {
        }

        public void addData(DataPoint dataPoint) {
            if (data == null) {
                data = new ArrayList<>();
            }

            data.add(dataPoint);
        }

        /**
         * Uses the same bounds rule as getSeriesAtIndex, applied to this series' points.
         */
        public DataPoint getDataPointAtIndex(int idx) {
            if (data != null && data.size() > idx) {
                return data.get(idx);
            }

            return null;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DataPoint {
        private String name;
        private Double x;
        private Double y;

        public DataPoint() {
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Range {
        private Double minRange;
        private Double maxRange;
        private Double errorLow;
        private Double warnLow;
        private Double warnHigh;
        private Double errorHigh;

        public Range() {
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TableData {
        private List<String> headers;
        private List<List<String>> rows;
        private List<List<String>> summaryRows;

        public TableData() {
        }

        /**
         * A null header is stored as an entry, unlike in addRow.
         */
        public void addHeader(String header) {
            if (headers == null) {
                headers = new ArrayList<>();
            }

            headers.add(header);
        }

        /**
         * The list is created even when row is null, so a null call turns a null rows field into
         * an empty list while storing nothing.
         */
        public void addRow(List<String> row) {
            if (rows == null) {
                rows = new ArrayList<>();
            }

            if (row != null) {
                rows.add(row);
            }
        }

        /**
         * Follows addRow: creates the list first, then skips a null row.
         */
        public void addSummaryRow(List<String> summaryRow) {
            if (summaryRows == null) {
                summaryRows = new ArrayList<>();
            }

            if (summaryRow != null) {
                summaryRows.add(summaryRow);
            }
        }

    }
}
