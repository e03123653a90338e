/*
 * Holds a collection's input and output points, the device, circuit, rack, group and tenant it
 * links to, and tag entries that pair a tag type and text with one point; JAXB reads and writes
 * the fields directly.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import jakarta.validation.constraints.Size;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code include the fields inherited from BaseDto as well as these.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectionDto extends BaseDto {

	private List<PointDto> inputPoints;

	private List<PointDto> outputPoints;

	private DeviceDto device;

	private CircuitDto circuit;

	private RackDto rack;

	private GroupDto group;

	private TenantDto tenant;

	private List<CollectionTagDto> taggedPoints;

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CollectionTagDto {

		private CollectionTagType tagType;

		@Size(max = 255, message = "{TAG_INVALID_LENGTH}")
		private String tag;

		private PointDto point;

	}
}
