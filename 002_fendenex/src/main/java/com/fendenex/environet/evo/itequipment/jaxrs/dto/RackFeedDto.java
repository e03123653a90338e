/*
 * A rack feed record that JAXB reads and writes through its fields, with id, version and audit
 * fields from BaseDto, in the EVO query group so a station-side filter can exclude its fields.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A power feed of racks, referred to by id or by name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class RackFeedDto extends BaseDto {
	/**
	 * Names longer than 255 characters fail validation with the text under
	 * FEED_NAME_INVALID_LENGTH; a null name passes, since Size checks only non-null values.
	 */
	@Size(max = 255, message = "{FEED_NAME_INVALID_LENGTH}")
	private String name;
}
