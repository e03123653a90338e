/*
 * Groups points for whichever entity owns it. Input points are shared through a join table, output
 * points and tags are owned and deleted with the collection. The device, circuit, rack, group and
 * tenant fields are inverse views of those owners' collection_id links. loadAllCollections reads
 * all collections with their owners in one query.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Table(name = "collection")
@NamedQueries({
        // The left joins fetch each lazy owner in the same query, so reading owners later costs no
        // extra query per collection. DISTINCT keeps each collection once even if the joins repeat
        // its row.
        @NamedQuery(
                name = "loadAllCollections",
                query = "SELECT DISTINCT collection FROM CollectionEntity collection " +
                        "LEFT JOIN FETCH collection.circuit " +
                        "LEFT JOIN FETCH collection.device " +
                        "LEFT JOIN FETCH collection.rack " +
                        "LEFT JOIN FETCH collection.group " +
                        "LEFT JOIN FETCH collection.tenant"
        )
})
public class CollectionEntity extends BaseEntity {
    // A point may be an input to many collections. With no cascade, points are neither saved nor
    // deleted along with the collection, and only join rows change.
    @ManyToMany
    @JoinTable(
            name = "collection_input_point",
            joinColumns = @JoinColumn(name = "collection_id"),
            inverseJoinColumns = @JoinColumn(name = "point_id"))
    private List<PointEntity> inputPoints;

    // PointEntity holds the foreign key. Removing a point from this list deletes that point.
    @OneToMany(mappedBy = "collection", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<PointEntity> outputPoints;

    // The collection_tag table holds the key, and nullable=false means no tag row can exist
    // without its collection. The tags load eagerly with the collection.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "collection_id", nullable = false)
    private List<CollectionTag> taggedPoints;

    // Owners are left out of equals and hashCode. CircuitEntity's equals compares its collection,
    // so including the owner here would recurse between the two.
    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private DeviceEntity device;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private CircuitEntity circuit;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private RackEntity rack;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private GroupEntity group;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private TenantEntity tenant;

    // One tag row: a tag type and free text attached to a single point.
    @Entity
    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    @Table(name = "collection_tag")
    public static class CollectionTag extends BaseIdentifierEntity {
        @Enumerated(EnumType.STRING)
        private CollectionTagType tagType;

        private String tag;

        @OneToOne
        @JoinColumn(name = "point_id")
        private PointEntity point;
    }
}
