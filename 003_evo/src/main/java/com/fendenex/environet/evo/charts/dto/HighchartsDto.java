package com.fendenex.environet.evo.charts.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The options of a chart as the chart export server reads them (the "infile" of a request): the
 * chart itself, its title, axes and series. Fields left null are not sent.
 */
@Data
public class HighchartsDto {
    private Chart chart;
    private Title title;
    /**
     * Named explicitly, because Lombok's getter getXAxis would otherwise make Jackson write the
     * property as "xaxis", which the export server does not read as the x axis.
     */
    @JsonProperty("xAxis")
    private Axis xAxis;
    /**
     * Same reason as for xAxis: the property must stay "yAxis", not "yaxis".
     */
    @JsonProperty("yAxis")
    private Axis yAxis;
    private List<ReportletDataDto.Series> series;
    private Credits credits;

    @Data
    public static class Chart {
        /** The series type, e.g. "line", "column", "bar", "pie". */
        private String type;
        private Integer width;
        private Integer height;
        /** Whether the chart is drawn with the classes of the CSS sent along rather than inline styles. */
        private Boolean styledMode;
    }

    @Data
    public static class Title {
        private String text;
    }

    @Data
    public static class Axis {
        /** "datetime" for an axis of epoch millis. */
        private String type;
        private List<String> categories;
        private Title title;
        private Double min;
        private Double max;
        private List<PlotBand> plotBands;
    }

    @Data
    public static class PlotBand {
        private Double from;
        private Double to;
        private String color;
    }

    @Data
    public static class Credits {
        private Boolean enabled;
    }
}
