package com.fendenex.environet.evo.contacts.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A contact person. Other records refer to a contact by id, or by name when imported from CSV.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ContactDto extends BaseDto {
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	/**
	 * Company and phone have no length check, unlike name and email.
	 */
	private String company;
	private String phone;
	@Size(max = 255, message = "{EMAIL_INVALID_LENGTH}")
	private String email;
}
