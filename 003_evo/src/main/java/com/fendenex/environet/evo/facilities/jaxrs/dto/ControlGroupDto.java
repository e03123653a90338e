package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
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
 * A named set of writable points, assets and racks that are controlled together. On create and
 * update only the ids of the members are read; on CSV import they are found by their paths.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class ControlGroupDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private String description;

    private List<PointDto> points;

    private List<AssetDto> assets;

    private List<RackDto> racks;
}
