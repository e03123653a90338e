/*
 * Pairs dnet with a router address, both marked NotNull for Bean Validation, along with an
 * optional port id, port info and status.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import jakarta.validation.constraints.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetRouterEntryDto {
    @NotNull
    private Integer dnet;

    @NotNull
    private BacnetAddress routerAddress;

    private Integer portId;
    private String portInfo;
    private String routerStatus;

}
