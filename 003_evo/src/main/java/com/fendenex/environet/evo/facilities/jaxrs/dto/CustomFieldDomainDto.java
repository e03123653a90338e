/*
 * Request and response shape for a custom field name. It is serialized by field and registered in
 * the EVO query extension group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A custom field name offered for one kind of record (asset, rack or tenant).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class CustomFieldDomainDto extends BaseDto {

    /**
     * Names longer than 255 characters fail validation with the NAME_INVALID_LENGTH message key.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * Says which kind of record the name belongs to.
     */
    private CustomFieldDomainType domainType;
}
