/*
 * Holds a location's address fields and embedded contact on top of BaseDto's shared fields;
 * Lombok's equality includes those inherited fields, and only name and description carry length
 * checks.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A location (site). Other records refer to a location by id, or by name when imported from CSV.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class LocationDto extends BaseDto {
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	@Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
	private String description;
	private String address;
	private String city;
	private String state;
	private String zip;
	private ContactDto contact;
}
