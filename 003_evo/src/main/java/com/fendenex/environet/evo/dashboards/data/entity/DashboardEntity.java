package com.fendenex.environet.evo.dashboards.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A dashboard of a device, rack, group or tenant (exactly one of them is set), made of item
 * containers that the client lays out. The containers belong to the dashboard: they are saved and
 * deleted with it, and a container dropped from the list is deleted.
 */
@Entity
@Table(name = "dashboard")
@Data
@EqualsAndHashCode(callSuper = true)
public class DashboardEntity extends BaseEntity {

    @ManyToOne
    @JoinColumn(name = "device_id")
    private DeviceEntity device;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    @ManyToOne
    @JoinColumn(name = "group_id")
    private GroupEntity group;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private TenantEntity tenant;

    /**
     * The join column on this side puts the dashboard_id foreign key in the container table, with
     * no join table. The order column stores each container's list index in pos, so reordering
     * rewrites pos. Change this list in place: swapping in a new list through the setter makes
     * Hibernate fail on orphan removal.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "dashboard_id")
    @OrderColumn(name = "pos")
    private List<DashboardItemContainerEntity> dashboardItemContainers;
}
