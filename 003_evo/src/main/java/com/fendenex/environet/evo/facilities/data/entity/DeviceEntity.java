/*
 * JPA entity mapped to the "device" table, tying each device to a location, contact and device
 * template it does not own, and to a network configuration and collection that it does own.
 * Circuits point back to the device through their own "device" field. Lombok's @Data supplies the
 * accessors, and equals/hashCode also take in BaseEntity's fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "device")
@Data
@EqualsAndHashCode(callSuper = true)
public class DeviceEntity extends BaseEntity {
    private String name;
    private Boolean enabled;
    /**
     * Stored by constant name, so renaming a DeviceType constant leaves existing rows unreadable,
     * but reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private DeviceType deviceType;
    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;
    /**
     * With cascade ALL and orphan removal, saving the device saves this config, and replacing it
     * or setting it to null deletes the old row.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "network_config_id")
    private NetworkConfigEntity networkConfig;
    /**
     * Loaded lazily, and left out of toString so that logging a device does not load the
     * collection.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "collection_id")
    @ToString.Exclude
    private CollectionEntity collection;
    /**
     * The inverse side: the foreign key belongs to CircuitEntity.device, so changing only this
     * list writes nothing to the database.
     */
    @OneToMany(mappedBy = "device")
    private List<CircuitEntity> circuits;
    @ManyToOne
    @JoinColumn(name = "device_template_id")
    private DeviceTemplateEntity deviceTemplate;
    private String description;
    private String locationDetail;
    private String modelNumber;
    private String serialNumber;
    private Long dateOfInstallation;
    private Long dateOfManufacture;
    private String url;
    @Enumerated(EnumType.STRING)
    private Phase enclosurePhase;
    private Integer enclosurePositions;
    private Integer enclosureColumns;
    private String enclosureLayout;
}
