/*
 * Carries a view over the JAX-RS layer, serialized by field for XML, with equality that also
 * compares the BaseDto fields.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
@EqualsAndHashCode(callSuper = true)
public class ViewDto extends BaseDto {
    private ViewSetDto viewSet;
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private Boolean defaultView;
    @Valid
    private List<ViewLegendDto> legends;
    @Valid
    private ViewComponentDto viewComponentTree;
}
