/*
 * Maps a control group and its members to the control_group table and three join tables, each
 * keyed by control_group_id. A point, asset or rack can be a member of several groups. Lombok's
 * equals, hashCode and toString include the BaseEntity fields and all three member lists, so
 * calling them reads the lists.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A named set of writable points, assets and racks that are controlled together. The members are
 * shared through join tables, so removing one here only drops the link row.
 */
@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Table(name = "control_group")
public class ControlGroupEntity extends BaseEntity {
    /**
     * NOT NULL in the table, so a group saved without a name fails when the insert is flushed.
     */
    @Column(nullable = false)
    private String name;

    /**
     * Stored with room for 2048 characters.
     */
    @Column(length = 2048)
    private String description;

    /**
     * Each link is one control_group_point row pairing control_group_id with point_id; assets and
     * racks below follow the same pattern.
     */
    @ManyToMany
    @JoinTable(
            name = "control_group_point",
            joinColumns = @JoinColumn(name = "control_group_id"),
            inverseJoinColumns = @JoinColumn(name = "point_id"))
    private List<PointEntity> points;

    @ManyToMany
    @JoinTable(
            name = "control_group_asset",
            joinColumns = @JoinColumn(name = "control_group_id"),
            inverseJoinColumns = @JoinColumn(name = "asset_id"))
    private List<AssetEntity> assets;

    @ManyToMany
    @JoinTable(
            name = "control_group_rack",
            joinColumns = @JoinColumn(name = "control_group_id"),
            inverseJoinColumns = @JoinColumn(name = "rack_id"))
    private List<RackEntity> racks;
}
