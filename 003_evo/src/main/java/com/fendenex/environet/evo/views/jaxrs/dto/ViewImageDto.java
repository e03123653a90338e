/*
 * Holds an image's name, file extension, contents as a string and relative path, plus links that
 * addLink appends.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewImageDto {
    private String name;
    private String fileExtension;
    private String fileBytes;
    private String relativeFilePath;
    private List<LinkDto> links;

    /**
     * Creates the list on the first call, so links stays null until a link is added; null and
     * duplicate links are appended as given.
     */
    public void addLink(LinkDto linkDto) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(linkDto);
    }
}
