package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

/**
 * A request to the chart export server: the chart options, the scale the image is drawn at, and
 * the resources (CSS) the chart is styled with.
 */
@Data
public class HighchartsRequestDto {
    private HighchartsDto infile;
    /**
     * Factor the chart's width and height are multiplied by in the exported image.
     */
    private Integer scale;
    private HighchartsResourcesDto resources;

    @Data
    public static class HighchartsResourcesDto {
        private String css;
    }
}
