package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * DTO class for Devices metadata.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DevicesMetadataDto {
    // Device Info Filter metadata
    private List<String> manufacturers;
    /**
     * Manufacturers and models are plain strings, unlike device types, which carry separate
     * display and value parts. Renaming any field changes the serialized element name.
     */
    private List<String> models;
    private List<DisplayValueMetadataDto> deviceTypes;

    // Device Table Column metadata
    private List<String> commonKpiReferences;
    /**
     * These reference names drive the columns of the device table.
     */
    private List<String> commonMetadataReferences;

}
