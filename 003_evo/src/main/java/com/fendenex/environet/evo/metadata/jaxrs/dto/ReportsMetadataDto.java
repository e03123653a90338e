package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The choices for reports: the user groupings in use, paper sizes, schedule types and file types.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportsMetadataDto {
    /**
     * These group names are read from saved reports. The other lists are enum constants, each with
     * its name as the value.
     */
    private List<String> userGroupings;
    private List<DisplayValueMetadataDto> paperSizes;
    private List<DisplayValueMetadataDto> scheduleTypes;
    private List<DisplayValueMetadataDto> fileTypes;
}
