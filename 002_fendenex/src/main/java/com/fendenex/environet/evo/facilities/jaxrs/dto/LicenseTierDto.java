package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Use of one enforced licence tier: how many items are enabled, how many exist, the licensed
 * limit, and the tier's alarm summary status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class LicenseTierDto {
    private int enabledCount;
    /**
     * total also counts disabled items, so it can exceed enabledCount and even the limit.
     */
    private int total;
    private int limit;
    private String status;
}
