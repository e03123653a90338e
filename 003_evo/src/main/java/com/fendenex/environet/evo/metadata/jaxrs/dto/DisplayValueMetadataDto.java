package com.fendenex.environet.evo.metadata.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A choice offered to the client: the text to show and the value to send back.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DisplayValueMetadataDto {
    /**
     * display is only shown to the user. value is what the server expects back, such as an enum
     * constant name.
     */
    private String display;
    private String value;
}
