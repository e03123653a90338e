/*
 * Carries one dashboard item's type, grid position, size and optional reportlet between the REST
 * layer and its callers. XML binding reads the fields directly, and Lombok @Data generates the
 * accessors, equals and hashCode.
 */
package com.fendenex.environet.evo.dashboards.jaxrs.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardItemType;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class DashboardItemContainerDto {

    private String id;
    /**
     * Bean validation rejects names longer than 255 characters, while a null name passes this
     * check.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private DashboardItemType dashboardItemType;
    /**
     * Position and size are primitive ints, so any value missing from the input stays 0 rather
     * than null.
     */
    private int xLocation;
    private int yLocation;
    private int height;
    private int width;
    private ReportletDto reportlet;
}
