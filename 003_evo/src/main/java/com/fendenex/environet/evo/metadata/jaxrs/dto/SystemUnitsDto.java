package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The units a point can have, each with its symbol and the group (kind of quantity) it belongs
 * to, and the unit conversion the system shows values in.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemUnitsDto {
    /**
     * The configured unit conversion as text, or null when none is configured.
     */
    private String unitConversion;
    private List<Unit> units;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Unit {
        private String name;
        private String symbol;
        /**
         * The name of the unit's group constant, or null for a unit without a group.
         */
        private String group;
    }
}
