/*
 * Describes one legend of a view: its data-set category, entry name, numeric data range and color
 * scale, checked when a ViewDto cascades validation into its legends.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewLegendDto {
    private String id;
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private DataSetQuery.Category category;
    @Size(max = 255, message = "{ENTRY_NAME_INVALID_LENGTH}")
    private String entryName;
    private Double dataRangeMin;
    private Double dataRangeMax;
    @Size(max = 255, message = "{COLOR_SCALE_INVALID_LENGTH}")
    private String colorScale;
}
