/*
 * Holds tenant table column metadata for XML binding: JAXB reads the lists through the fields, and
 * Lombok generates accessors and equality.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * DTO class for Tenants metadata.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantsMetadataDto {
    // Tenant Table Column metadata
    private List<String> customFields;
    /**
     * Marshals as element commonKpiReferences, the same name as the devices DTO field.
     */
    private List<String> commonKpiReferences;
}
