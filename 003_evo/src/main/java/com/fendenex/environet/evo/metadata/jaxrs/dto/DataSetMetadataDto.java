package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * DTO class for Time series metadata.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetMetadataDto {
    // Filter metadata that is generic to all time series
    private List<DisplayValueMetadataDto> timeFrames;
    /**
     * Each roll-up entry is a display/value pair, so clients show the display text and send back
     * the value. FIELD access means JAXB binds these fields directly rather than the Lombok
     * getters.
     */
    private List<DisplayValueMetadataDto> rollUps;
    private List<DisplayValueMetadataDto> rollUpFunctions;
}
