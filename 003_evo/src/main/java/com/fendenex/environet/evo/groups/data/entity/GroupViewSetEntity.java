package com.fendenex.environet.evo.groups.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Ties a group to the view set holding its views. The set is created with this row (cascade) and
 * deleted with it, and with the set go its views.
 */
@Entity
@Table(name = "group_view_set")
@Data
@EqualsAndHashCode(callSuper = true)
public class GroupViewSetEntity extends BaseIdentifierEntity {

    /**
     * group_id is unique and not null, so a group has at most one view set row and every row has a
     * group.
     */
    @OneToOne
    @JoinColumn(name = "group_id", nullable = false, unique = true)
    private GroupEntity group;

    /**
     * CascadeType.ALL persists and removes the view set with this row. orphanRemoval also deletes
     * a view set that is replaced or set to null here.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "view_set_id", nullable = false)
    private ViewSetEntity viewSet;
}
