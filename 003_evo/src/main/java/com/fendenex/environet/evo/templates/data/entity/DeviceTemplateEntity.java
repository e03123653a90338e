package com.fendenex.environet.evo.templates.data.entity;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Represents a template used as basis for a particular device. Contains information about the
 * device's make, model, and description, as well as the information required to read data from
 * the device (ex: the type of network used, number of circuits and points, etc).
 */
@Entity
@Table(name = "device_template")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class DeviceTemplateEntity extends BaseEntity {

    private String name;

    private String description;

    private String make;

    private String model;

    private String modelNumber;

    private String deviceKpi1;

    private String deviceKpi2;

    private String deviceKpi3;

    private Integer circuitCount;

    private Integer pointsCount;

    /**
     * Declared as a primitive int, so a missing value is 0 rather than null, unlike the Integer
     * counts above.
     */
    private int templateVersion;

    /**
     * Stored as the enum constant's name. Renaming a NetworkProtocol constant stops existing rows
     * from mapping back.
     */
    @Enumerated(EnumType.STRING)
    private NetworkProtocol networkProtocol;

    private String filePath;

    /**
     * A Boolean, so null is possible alongside true and false, and code reading it must handle the
     * null case.
     */
    private Boolean systemManaged;
}
