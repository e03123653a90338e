package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.CustomFieldsValueTransformer;

import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An IT asset mounted in a rack, or in a slot of an enclosure asset. Position and height are in
 * rack units; the path is the rack's path (or the enclosure's) and the asset's name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class AssetDto extends BaseDto {
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	private String path;
	private String assetType;
	private String make;
	@Size(max = 255, message = "{MODEL_INVALID_LENGTH}")
	private String model;
	private String serialNumber;
	@Size(max = 255, message = "{ASSET_TAG_INVALID_LENGTH}")
	private String assetTag;
	private RackDto rack;
	/**
	 * Primitive ints default to 0, so an omitted position, height or slot reads as 0, not as
	 * absent.
	 */
	private int position;
	private String orientation;
	/**
	 * Field access, so the XML element is uHeight; the Lombok accessors are getUHeight and
	 * setUHeight.
	 */
	private int uHeight;
	private double depth;
	private double weight;
	private double deRatingPercentage;
	private double facePlatePower;
	private String powerSource;
	private Date installDate;
	private Date warrantyExpiration;
	private ContactDto contact;
	private String status;
	@Size(max = 2048, message = "{NOTES_INVALID_LENGTH}")
	private String notes;
	/** The enclosure asset this asset is mounted in, if any. */
	private AssetDto enclosure;
	/**
	 * Only meaningful when enclosure is set; it stays 0 otherwise.
	 */
	private int enclosureSlot;
	/** For an enclosure: its slots, how many are free, and the assets mounted in it. */
	private int slots;
	private int availableSlots;
	private List<AssetDto> children;

	/**
	 * Values go through CustomFieldsValueTransformer when they are queried.
	 */
	@QueryExtension(valueTransformer = CustomFieldsValueTransformer.class)
	private Map<String, String> customFields;
}
