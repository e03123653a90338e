/*
 * Maps a group row to a node in a tree of groups. Each node holds its parent, its child list and a
 * direct link to the top of its tree. Besides the tree links, it keeps many-to-many links to
 * devices, racks and tenants, a contact and a location, and one owned collection. The two named
 * queries fetch child lists in bulk, either for all groups or for a single tree.
 */
package com.fendenex.environet.evo.groups.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "\"group\"")
@Data
@EqualsAndHashCode(callSuper = true, exclude = {"rootGroup", "parentGroup", "childGroups"})
@ToString(callSuper = true, exclude = {"collection", "rootGroup", "parentGroup"})
@NamedQueries({
    @NamedQuery(name = "loadAllGroups",
        query = "SELECT g FROM GroupEntity g LEFT JOIN g.rootGroup LEFT JOIN FETCH g.childGroups"),
    @NamedQuery(name = "loadGroupsWithRootId",
        query = "SELECT g FROM GroupEntity g LEFT JOIN g.rootGroup LEFT JOIN FETCH g.childGroups WHERE g.id = :rootGroupId OR g.rootGroup.id = :rootGroupId")
})
public class GroupEntity extends BaseEntity {

    private String name;

    private String description;

    // Only a value of true matches the default-root query; null and false are both treated as not
    // default.
    private Boolean defaultRootGroup;

    private Integer rootGroupOrder;

    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;

    @ManyToMany
    @JoinTable(name = "group_device",
        joinColumns = @JoinColumn(name = "group_id"),
        inverseJoinColumns = @JoinColumn(name = "device_id"))
    private List<DeviceEntity> devices;

    @ManyToMany
    @JoinTable(name = "group_rack",
        joinColumns = @JoinColumn(name = "group_id"),
        inverseJoinColumns = @JoinColumn(name = "rack_id"))
    private List<RackEntity> racks;

    @ManyToMany
    @JoinTable(name = "group_tenant",
        joinColumns = @JoinColumn(name = "group_id"),
        inverseJoinColumns = @JoinColumn(name = "tenant_id"))
    private List<TenantEntity> tenants;

    // Cascade and orphan removal tie the collection's life to this group: replacing it or setting
    // it to null deletes the old collection row.
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "root_group_id")
    private GroupEntity rootGroup;

    // A null parent marks a root, which is how every root query in the DAO selects them.
    @ManyToOne
    @JoinColumn(name = "parent_group_id")
    private GroupEntity parentGroup;

    // The parentGroup field owns the foreign key, so a child must have its parentGroup set to be
    // stored. Removing a child from this list deletes it, and deleting this group deletes its
    // whole subtree.
    @OneToMany(mappedBy = "parentGroup", orphanRemoval = true, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<GroupEntity> childGroups;
}
