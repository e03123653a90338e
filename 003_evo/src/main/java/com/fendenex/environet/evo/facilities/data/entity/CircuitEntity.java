/*
 * Maps a row of the circuit table: a named circuit with a phase, a type, a position and an input
 * flag. It links to an optional device, rack, rack feed and tenant, and it owns one point
 * collection that lives and dies with it.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.CircuitType;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Table(name = "circuit")
public class CircuitEntity extends BaseEntity {
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String name;

    /**
     * The circuit owns this link through collection_id. Saves and deletes cascade, and clearing
     * the field deletes the collection row. It is left out of toString because CollectionEntity's
     * generated toString prints its circuit, which would loop back here.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    @ToString.Exclude
    private CollectionEntity collection;

    /**
     * Stored by constant name, so renaming a Phase constant leaves existing rows unreadable. The
     * same holds for circuitType.
     */
    @Enumerated(EnumType.STRING)
    private Phase phase;

    /**
     * As a primitive, this is false on a new entity until it is set. The same holds for position,
     * which starts at 0.
     */
    private boolean isInput;

    @Enumerated(EnumType.STRING)
    private CircuitType circuitType;

    private int position;

    @ManyToOne
    @JoinColumn(name = "device_id")
    @ToString.Exclude
    private DeviceEntity device;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    @ManyToOne
    @JoinColumn(name = "rack_feed_id")
    private RackFeedEntity rackFeed;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private TenantEntity tenant;
}
