package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A named power feed of the racks; circuits refer to it through CircuitEntity.rackFeed.
 */
@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Table(name = "rack_feed")
public class RackFeedEntity extends BaseEntity {
    /**
     * Required in the table. findByName looks feeds up by it, but nothing here makes it unique.
     */
    @Column(nullable = false)
    private String name;

    /**
     * Inverse side; CircuitEntity.rackFeed owns the foreign key. Left out of equals, hashCode and
     * toString, since each circuit refers back to its feed.
     */
    @OneToMany(mappedBy = "rackFeed")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<CircuitEntity> circuits;
}
