/*
 * Carries one alarm summary as a bean that JAXB binds to and from XML through its fields. Lombok
 * generates the accessors, a no-argument constructor, and equals and hashCode that also compare
 * the BaseDto fields. Alert state and alarm type are each tied to a value transformer class
 * through QueryExtension, and the whole class sits in the NIAGARA query extension group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.AlertStateValueTransformer;
import com.fendenex.environet.evo.query.common.StatusValueTransformer;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper=true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
@NoArgsConstructor
public class AlarmSummaryDto  extends BaseDto {
    private String categoryId;

    private String source;

    private PointDto point;

    private String collectionId;

    private String sourceState;

    @QueryExtension(valueTransformer = AlertStateValueTransformer.class)
    private String alertState;

    @QueryExtension(valueTransformer = StatusValueTransformer.class)
    private String  alarmType;

    private java.util.Date lastAlarmTime;


    /**
     * These element names match the field names, so the XML element names stay the same as they
     * would be without the annotations.
     */
    @XmlElement(name="ackRequired")
    private boolean ackRequired;

    @XmlElement(name="ackedCount")
    private int ackedCount;

    @XmlElement(name="unackedCount")
    private int unackedCount;

    private boolean acknowledged;

    @XmlElement(name="lastAckBy")
    private String lastAckBy;

    @XmlElement(name="lastAckTime")
    private java.util.Date lastAckTime;

    private java.util.Date lastNormalTime;
    private java.util.Date lastUpdateTime;

    private AlarmClassDto alarmClass;

    private AlarmClassDto warningClass;

    private String message;

    /**
     * This list has no access modifier but is still bound, because FIELD access maps every
     * non-static, non-transient field.
     */
    List<AlarmDto.Note> notes;
}
