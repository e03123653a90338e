/*
 * JPA entity for one piece of IT equipment, stored in the asset table. It can link to a contact,
 * to a rack and to another asset that encloses it, so assets form a tree through enclosure and
 * children. Custom fields are owned rows in their own table, and Lombok generates the accessors,
 * equals, hashCode and toString.
 */
package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;
import com.fendenex.environet.evo.itequipment.svc.AssetOrientation;
import com.fendenex.environet.evo.itequipment.svc.AssetStatus;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "asset")
public class AssetEntity extends BaseEntity {
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String name;

    private String assetType;

    private String make;

    private String model;

    private String serialNumber;

    private String assetTag;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    /**
     * Kept out of toString because a child would print its enclosure, whose children would print
     * the child again, without end.
     */
    @ToString.Exclude
    @ManyToOne
    @JoinColumn(name = "enclosure_id")
    private AssetEntity enclosure;

    /**
     * Inverse side, so setting enclosure on the child is what saves the link. It is kept out of
     * equals and hashCode so a comparison does not loop back through children to the enclosure.
     */
    @EqualsAndHashCode.Exclude
    @OneToMany(mappedBy = "enclosure")
    private List<AssetEntity> children;

    private int slots;

    private int enclosureSlot;

    private int position;

    /**
     * Stored by constant name, so renaming a constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    private AssetOrientation orientation;

    private int uHeight;

    private double depth;

    private double weight;

    private double deRatingPercentage;

    private double facePlatePower;

    private String powerSource;

    private long installDate;

    private long warrantyExpiration;

    @Enumerated(EnumType.STRING)
    private AssetStatus status;

    @Column(length = 2048)
    @Size(max = 2048)
    private String notes;

    /**
     * Unidirectional: asset_custom_field holds asset_id. Taking a field out of this list deletes
     * its row.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "asset_id", referencedColumnName = "id")
    private List<AssetCustomField> customFields;

    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Entity
    @Table(name = "asset_custom_field")
    public static class AssetCustomField extends CustomFieldEntity {

    }
}
