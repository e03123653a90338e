package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.facilities.svc.Phase;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * I am a data transfer object for sending and receiving details about devices from a client to
 * our API.
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceDto extends BaseDeviceDto {
	private Boolean enabled;
	private CollectionDto collection;
	private DashboardDto dashboard;
	/**
	 * Validation cascades into the network config, so its own constraints are checked along with
	 * this device.
	 */
	@Valid
	private NetworkConfigDto networkConfig;
	private List<CircuitDto> circuits;
	private List<String> circuitCollectionIds;

	// Allows me to attach a template to myself.
	@Valid
	private DeviceTemplateDto deviceTemplate;

	/**
	 * Only the raw model number is length-checked; the display variants below carry no size limit.
	 */
	@Size(max = 255, message="{MODEL_NUMBER_INVALID_LENGTH}")
	private String modelNumber;

	private String modelNumberDisplay;

	private String serialNumberDisplay;

	private String descriptionDisplay;

	private Date dateOfInstallation;

	private Date dateOfManufacture;

	/**
	 * A URL longer than 255 characters is rejected with the URL_INVALID_LENGTH message.
	 */
	@Size(max = 255, message = "{URL_INVALID_LENGTH}")
	private String url;
	private Phase enclosurePhase;

	private Integer enclosurePositions;
	/** The number of columns to show for the general layout. */
	private Integer enclosureColumns;
	/**
	 * Defines a config for the positions layout.
	 */
	@Size(max = 2048, message = "{ENCLOSURE_LAYOUT_INVALID_LENGTH}")
	private String enclosureLayout;
	private Boolean applyTemplate;
}
