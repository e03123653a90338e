package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The choices that hold across the system: the enabled features, the data set categories they
 * allow, the device types and the network protocols.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemMetadataDto {
    /**
     * Names of SystemFeature constants.
     */
    private List<String> enabledFeatures;
    /**
     * This lists only categories whose feature is enabled. Device types and protocols list every
     * constant.
     */
    private List<DisplayValueMetadataDto> dataSetCategories;
    private List<DisplayValueMetadataDto> deviceTypes;
    private List<DisplayValueMetadataDto> networkProtocols;
}
