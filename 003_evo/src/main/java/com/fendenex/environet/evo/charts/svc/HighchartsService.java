/*
 * Builds the chart export options for one reportlet. convertToHighchart maps the reportlet's chart
 * type to a series type, sets the size and title, picks a datetime or category x axis, and derives
 * the y-axis limits and coloured bands from the data's range before attaching the series. It keeps
 * no state between calls. Data may be null, in which case the axes carry only titles and the
 * series list is empty.
 */
package com.fendenex.environet.evo.charts.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.charts.dto.HighchartsDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Turns a reportlet and its data into the options of a chart for the chart export server.
 */
@Service
public class HighchartsService {

    private static final String WARNING_COLOR = "#FFF3C4";
    private static final String ERROR_COLOR = "#F8D0D0";

    /**
     * Width and height are passed through unchanged, null ones included; reportlet must not be
     * null, since its fields are read without checks.
     */
    public HighchartsDto convertToHighchart(ReportletDto reportlet, ReportletDataDto data, Integer width, Integer height) {
        ReportletChartType chartType = CommonUtils.enumLookup(reportlet.getChartType(), ReportletChartType.class);

        HighchartsDto highchartsDto = new HighchartsDto();

        HighchartsDto.Chart chart = new HighchartsDto.Chart();
        chart.setType(getSeriesType(chartType, reportlet.isHorizontal()));
        chart.setWidth(width);
        chart.setHeight(height);
        highchartsDto.setChart(chart);

        highchartsDto.setTitle(title(reportlet.getTitle()));

        HighchartsDto.Axis xAxis = new HighchartsDto.Axis();
        xAxis.setTitle(title(reportlet.getXAxisLabel()));
        // Line, area and scatter data are plotted against epoch-millis x values, so they get a
        // datetime axis; every other kind, a null type included, labels its points with the data's
        // categories instead.
        if (chartType == ReportletChartType.LINE || chartType == ReportletChartType.AREA
                || chartType == ReportletChartType.SCATTER) {
            xAxis.setType("datetime");
        } else {
            xAxis.setCategories(data != null ? data.getCategories() : null);
        }
        highchartsDto.setXAxis(xAxis);

        HighchartsDto.Axis yAxis = new HighchartsDto.Axis();
        yAxis.setTitle(title(reportlet.getYAxis1Label()));
        // The band list is set even when there is no range, so the y axis is sent with an empty
        // list rather than none.
        yAxis.setPlotBands(new ArrayList<>());
        if (data != null && data.getRange() != null) {
            ReportletDataDto.Range range = data.getRange();
            yAxis.setMin(range.getMinRange());
            yAxis.setMax(range.getMaxRange());
            // With min 0, errorLow 10, warnLow 20, warnHigh 80, errorHigh 90 and max 100, this
            // adds a warning band from 20 to 80 and error bands from 0 to 10 and from 90 to 100; a
            // null or out-of-order bound drops only that band.
            addPlotBand(yAxis.getPlotBands(), range.getWarnLow(), range.getWarnHigh(), WARNING_COLOR);
            addPlotBand(yAxis.getPlotBands(), range.getMinRange(), range.getErrorLow(), ERROR_COLOR);
            addPlotBand(yAxis.getPlotBands(), range.getErrorHigh(), range.getMaxRange(), ERROR_COLOR);
        }
        highchartsDto.setYAxis(yAxis);

        // Never null: missing data or missing series give an empty list.
        highchartsDto.setSeries(data != null && data.getSeries() != null ? data.getSeries() : new ArrayList<>());

        HighchartsDto.Credits credits = new HighchartsDto.Credits();
        // Credits are switched off explicitly, so the rendered chart carries no credits label.
        credits.setEnabled(false);
        highchartsDto.setCredits(credits);
        return highchartsDto;
    }

    /**
     * A bar reportlet is drawn across ("bar") when horizontal and as columns otherwise; the kinds
     * that are not charts are drawn as lines.
     */
    private static String getSeriesType(ReportletChartType chartType, boolean horizontal) {
        // A null chart type is drawn as lines, like any kind without its own case below.
        if (chartType == null) {
            return "line";
        }
        switch (chartType) {
            case AREA:
                return "area";
            case BAR:
                return horizontal ? "bar" : "column";
            case PIE:
                return "pie";
            case SCATTER:
                return "scatter";
            case GAUGE:
                return "gauge";
            default:
                return "line";
        }
    }

    private static HighchartsDto.Title title(String text) {
        HighchartsDto.Title title = new HighchartsDto.Title();
        title.setText(text);
        return title;
    }

    /**
     * A band is drawn only when both its ends are known and in order.
     */
    private static void addPlotBand(List<HighchartsDto.PlotBand> plotBands, Double from, Double to, String color) {
        // Equal ends also skip the band, so zero-width bands are never added.
        if (from != null && to != null && from < to) {
            HighchartsDto.PlotBand plotBand = new HighchartsDto.PlotBand();
            plotBand.setFrom(from);
            plotBand.setTo(to);
            plotBand.setColor(color);
            plotBands.add(plotBand);
        }
    }
}
