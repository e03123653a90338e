package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A set of views; views name it by its id.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewSetDto {
    /**
     * Only the id is carried. ViewService refuses a null or blank one.
     */
    private String id;
}
