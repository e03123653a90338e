package com.fendenex.environet.evo.dashboards.data.entity;

import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.dashboards.svc.DashboardItemType;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A container for a single widget that appears in a Dashboard. Each container has a type that tells whether it contains a
 * Reportlet definition or some other object, and it contains the location, size and other information that the
 * front-end client can use to know how to display the contents.
 *
 * @see DashboardEntity
 */
@Entity
@Table(name = "dashboard_item_container")
@Data
@EqualsAndHashCode(callSuper = true)
public class DashboardItemContainerEntity extends BaseIdentifierEntity {

    private String name;

    /**
     * Stored by constant name, so renaming a DashboardItemType constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    private DashboardItemType dashboardItemType;

    /**
     * Both coordinates and the size are primitives, so a missing value reads as 0 rather than
     * null.
     */
    private int xLocation;

    private int yLocation;

    private int height;

    private int width;

    /**
     * Deleting a container also deletes its reportlet, and nothing here prevents two containers
     * from referencing the same reportlet row.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "reportlet_id")
    // When the container is deleted, so will the reportlet.
    private ReportletEntity reportlet;
}
