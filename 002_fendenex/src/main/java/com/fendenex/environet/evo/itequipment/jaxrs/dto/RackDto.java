/*
 * Carries a rack's data as a JAXB-bound transfer object, with Lombok generating accessors, equals
 * and hashCode. Live readings such as temperatures, power and free rack units are PointDto
 * references, while physical dimensions and capacities are plain Doubles. Per-feed power totals
 * sit in the nested RackFeedTotal list.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BaseDeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.CustomFieldsValueTransformer;

import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class RackDto extends BaseDeviceDto {

    /**
     * Defaults to RACK, so a new instance reports that type unless a setter or unmarshalling
     * replaces it.
     */
    private DeviceType deviceType = DeviceType.RACK;
    private PointDto tempAvg;
    private PointDto tempMax;
    private PointDto tempBottom;
    private PointDto tempMiddle;
    private PointDto tempTop;
    private PointDto totalAmps;
    private PointDto totalKva;
    private PointDto totalKw;
    private PointDto kwCapacityPercent;
    private List<RackFeedTotal> feedTotals;
    /**
     * Size limits apply only when bean validation runs, and a null value passes them.
     */
    @Size(max = 255, message = "{MODEL_INVALID_LENGTH}")
    private String model;
    @Size(max = 255, message = "{ASSET_TAG_INVALID_LENGTH}")
    private String assetTag;
    private PointDto rackUnitsFront;
    private PointDto rackUnitsFreeFront;
    /**
     * The XML element name is fixed here, so renaming the Java field leaves the XML element
     * unchanged.
     */
    @XmlElement(name = "maxContFreeUFront")
    private PointDto maxContiguousFreeRUFront;
    private PointDto rackUnitsRear;
    private PointDto rackUnitsFreeRear;
    @XmlElement(name = "maxContFreeURear")
    private PointDto maxContiguousFreeRURear;
    private Double height;
    private Double width;
    private Double depth;
    private Double weight;
    private Double weightCapacity;
    private Double totalKwCapacity;
    private PointDto totalFaceplatePower;
    private Date installDate;
    private ContactDto owner;
    @Size(max = 2048, message = "{NOTES_INVALID_LENGTH}")
    private String notes;

    private List<AssetDto> assets;

    @QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
    private List<CircuitDto> circuits;

    /**
     * Query handling passes these values through CustomFieldsValueTransformer.
     */
    @QueryExtension(valueTransformer = CustomFieldsValueTransformer.class)
    private Map<String, String> customFields;


    /**
     * Has no XmlRootElement, so it is bound only as an entry nested inside a rack's feedTotals.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class RackFeedTotal {
        @Size(max = 255, message = "{FEED_NAME_INVALID_LENGTH}")
        private String feedName;
        private PointDto amps;
        private PointDto kva;
        private PointDto kw;
    }
}
