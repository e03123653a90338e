/*
 * A JPA entity for one rack, mapped to the rack table, with Lombok generating accessors and an
 * equals/hashCode that includes the BaseEntity state. A rack links to a location, contacts, its
 * assets, an owned collection and its own custom-field rows.
 */
package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "rack")
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class RackEntity extends BaseEntity {
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String name;

    /**
     * Cascade ALL with orphan removal means the collection is saved and deleted with the rack, and
     * a replaced collection's row is removed.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    @ToString.Exclude
    private CollectionEntity collection;

    private String description;

    private String make;

    private String model;

    private String serialNumber;

    private String assetTag;

    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;

    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    private String locationDetail;

    private int rackUnitsFront;
    private int rackUnitsRear;

    private double height;
    private double width;
    private double depth;

    private double weight;
    private double weightCapacity;

    private double totalKwCapacity;

    private long installDate;

    /**
     * Lazy, unlike location and contact, which default to eager for ManyToOne, so the owner loads
     * on first access inside an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    private ContactEntity owner;

    @Column(length = 2048)
    @Size(max = 2048)
    private String notes;

    /**
     * AssetEntity's rack field owns this mapping, so the stored link follows that field and not
     * this list.
     */
    @OneToMany(mappedBy = "rack")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<AssetEntity> assets;

    /**
     * Unidirectional with a rack_id join column in rack_custom_field; removing an entry from the
     * list deletes its row.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "rack_id", referencedColumnName = "id")

    private List<RackCustomField> customFields;

    /**
     * The list starts null after the no-arg constructor, so it is created on the first add.
     */
    public void addAsset(AssetEntity asset) {
        if (assets == null) {
            assets = new ArrayList<>();
        }

        assets.add(asset);
    }

    /**
     * A null list holds no assets, so there is nothing to remove.
     */
    public void removeAsset(AssetEntity asset) {
        if (assets != null) {
            assets.remove(asset);
        }
    }

    @Entity
    @Table(name = "rack_custom_field")
    @NoArgsConstructor
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class RackCustomField extends CustomFieldEntity {
    }

}
