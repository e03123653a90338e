/*
 * Carries one tenant's data, serialized to and from XML by JAXB. Lombok generates its accessors,
 * equals and hashCode, and Bean Validation caps the length of the text fields. Query-extension
 * annotations tag the class and some fields with a group; other fields have no group of their own.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.CustomFieldsValueTransformer;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * FIELD access makes JAXB bind the private fields directly, so the Lombok-generated getters and
 * setters play no part in the XML mapping. callSuper = true adds the BaseDto state to equality.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class TenantDto extends BaseDto {

    public static final String SECONDARY_CONTACT_CUSTOM_FIELD_NAME = "Secondary Contact";

    /**
     * Size treats null as valid, so only a non-null value longer than 255 characters fails. The
     * braced message is a key looked up in the validation message bundle.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO_NIAGARA)
    @Size(max = 255, message = "{TENANT_ID_INVALID_LENGTH}")
    private String tenantId;

    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO_NIAGARA)
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    @Size(max = 255, message = "{ADDRESS_LINE_INVALID_LENGTH}")
    private String addressLine1;

    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    @Size(max = 255, message = "{ADDRESS_LINE_INVALID_LENGTH}")
    private String addressLine2;

    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    @Size(max = 255, message = "{ADDRESS_LINE_INVALID_LENGTH}")
    private String addressLine3;

    /**
     * Valid cascades validation into the nested ContactDto's own constraints. A null contact is
     * skipped.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    @Valid
    private ContactDto contact;

    private String path;

    private ComponentStatusDto status;
    private String collectionId;
    private PointDto ampsAllocated;
    private PointDto kvaAllocated;
    private PointDto kwAllocated;
    private PointDto ampsSum;
    private PointDto ampsUsage;
    private PointDto kvaSum;
    private PointDto kvaUsage;
    private PointDto kwSum;
    private PointDto kwUsage;
    private PointDto loadMin;
    private PointDto loadAvg;
    private PointDto loadMax;
    private String consumptionPeriod;

    // KPIs
    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;

    /**
     * The counts are boxed Integers, so they can be null, which stays distinct from zero.
     */
    private Integer rackCount;
    private Integer circuitCount;

    private List<CircuitDto> circuits;
    private List<LocationDto> locationsInferred;

    /**
     * The query extension passes this map through CustomFieldsValueTransformer.
     */
    @QueryExtension(valueTransformer = CustomFieldsValueTransformer.class)
    private Map<String, String> customFields;

}
