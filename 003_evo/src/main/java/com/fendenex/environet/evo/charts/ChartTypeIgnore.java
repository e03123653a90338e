package com.fendenex.environet.evo.charts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson mix-in for the points sent to the chart export server: a point's own "type" would be
 * read there as the chart type of the series, so it is left out.
 */
@JsonIgnoreProperties({"type"})
public abstract class ChartTypeIgnore {
}
