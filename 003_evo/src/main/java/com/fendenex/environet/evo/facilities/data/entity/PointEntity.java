/*
 * JPA entity that maps one row of the point table, and so one monitored point, inside a required
 * collection. It holds several groups of settings: identity and type, alarm and warning limits,
 * history recording, normal range, value source and conversion, and protocol addressing for SNMP,
 * Modbus and BACnet. Lombok generates getters, setters, equals, hashCode and toString, and equals
 * and hashCode also take in BaseEntity's fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.BacnetObjectType;
import com.fendenex.environet.evo.facilities.svc.BacnetPropertyId;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.SnmpDataType;
import com.fendenex.environet.evo.facilities.svc.ValueConfidence;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 *
 * Point Entity
 *
 */
@Entity
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Table(name = "point")
public class PointEntity extends BaseEntity {

    /**
     * The name is checked twice: the column is NOT NULL in the database, and bean validation needs
     * 1 to 255 characters, so an empty string fails validation before it is saved.
     */
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String name;
    private String gddId;
    /**
     * Boolean wrappers here and below can be null, so "not set" stays distinct from false.
     */
    private Boolean enabled;
    /**
     * With EnumType.STRING the constant's name is stored, not its position, so renaming a constant
     * of this or any other enum here would leave existing rows unmappable.
     */
    @Enumerated(EnumType.STRING)
    private PointType type;
    @Enumerated(EnumType.STRING)
    private ElectricalProperty electricalProperty;
    private Boolean writable;
    @Enumerated(EnumType.STRING)
    private SystemUnits units;
    // Left out of equals, hashCode and toString
    @NotNull
    @ManyToOne
    @JoinColumn(name = "collection_id", nullable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private CollectionEntity collection;

    @Enumerated(EnumType.STRING)
    private ValueConfidence confidence;

    private Integer pointPrecision;
    private String enumValues;

    private Boolean propagateErrors;

    // Alarm
    private Boolean alarmEnabled;
    private Boolean alarmLowEnabled;
    private Boolean alarmHighEnabled;
    private String alarmValues;
    /**
     * Limits are kept as text, not numbers, so any numeric comparison needs a parse somewhere
     * outside this entity.
     */
    private String alarmLowLimit;
    private String alarmHighLimit;
    /**
     * Unlike collection, this join column may be null, and the field is not excluded from equals,
     * hashCode or toString, so those results also depend on the referenced AlarmClassEntity.
     */
    @ManyToOne
    @JoinColumn(name = "alarm_class_id")
    private AlarmClassEntity alarmClass;
    private Long alarmTimeDelay;
    private Double alarmDeadband;
    private String alarmMessage;
    private String alarmNormalMessage;
    private String alarmInstructions;

    // Warning
    private Boolean warningEnabled;
    private Boolean warningLowEnabled;
    private Boolean warningHighEnabled;
    private String warningValues;
    private String warningLowLimit;
    private String warningHighLimit;
    /**
     * Uses its own warning_class_id column, which may also be null; it takes part in equality and
     * toString just as alarmClass does.
     */
    @ManyToOne
    @JoinColumn(name = "warning_class_id")
    private AlarmClassEntity warningClass;
    private Long warningTimeDelay;
    private Double warningDeadband;
    private String warningMessage;
    private String warningNormalMessage;
    private String warningInstructions;

    // History
    private Boolean historyEnabled;
    private Long historyForceInterval;
    private String historyChangeTolerance;
    private Integer historyRecordCapacity;
    private Boolean unlimitedRecordCapacity;

    /**
     * The normal-range bounds are stored as strings, like the alarm limits.
     */
    private String normalRangeMax;
    private String normalRangeMin;
    private Long outOfNormalLimit;
    
    @Enumerated(EnumType.STRING)
    private PointValueSource valueSource;
    @Enumerated(EnumType.STRING)
    private ValueConversion valueConversion;
    private Double valueOffset;
    private Double valueScale;
    private String derivedFormula;

    // SNMP Config
    private String snmpOid;
    @Enumerated(EnumType.STRING)
    private SnmpDataType snmpDataType;

    // Modbus Config
    private String dataAddressValue;
    private String dataAddressType;
    private String regStatusNrType;
    @Enumerated(EnumType.STRING)
    private ModbusDataType modbusDataType;
    private Integer beginningBit;
    private Integer numberOfBits;
    private Integer bitNumber;

    // BACnet Config
    @Enumerated(EnumType.STRING)
    private BacnetObjectType objectType;
    private Integer objectInstanceNumber;
    @Enumerated(EnumType.STRING)
    private BacnetPropertyId propertyId;

}
