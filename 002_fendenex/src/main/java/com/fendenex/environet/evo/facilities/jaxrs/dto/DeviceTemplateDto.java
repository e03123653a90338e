package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device template: a device's points, circuits and dashboard saved to a file, to be applied to
 * other devices of the same model. The template file travels Base64 encoded; the key points
 * are given by point name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class DeviceTemplateDto extends BaseDto {
	/**
	 * Bean Validation lets null through; only a non-null value longer than 255 characters fails,
	 * reported under the NAME_INVALID_LENGTH message key.
	 */
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	@Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
	private String description;
	/**
	 * make has no length limit, unlike name, description, model and model number.
	 */
	private String make;
	@Size(max = 255, message = "{MODEL_INVALID_LENGTH}")
	private String model;
	@Size(max = 255, message = "{MODEL_NUMBER_INVALID_LENGTH}")
	private String modelNumber;
	private NetworkProtocol networkProtocol;
	private String deviceKpi1;
	private String deviceKpi2;
	private String deviceKpi3;
	/**
	 * Boxed, so null (not given) stays apart from a count of 0.
	 */
	private Integer circuitCount;
	private Integer pointsCount;
	/** Raised each time the template file is replaced. */
	private int templateVersion;
	/** Templates shipped with the system; users cannot change them. */
	private Boolean systemManaged;
	private String templateBytesAsBase64;
}
