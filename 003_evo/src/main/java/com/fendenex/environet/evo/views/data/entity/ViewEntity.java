/*
 * Persists a named view that belongs to a view set and owns its legends and one component tree,
 * which are saved and removed together with it through cascades.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Represents a view.</p>
 */
@Entity @Table(name="view")
@Data @EqualsAndHashCode(callSuper = true)
public class ViewEntity extends BaseEntity {

    /**
     * Many views may share one set through view_set_id.
     */
    @NotNull @ManyToOne @JoinColumn(name="view_set_id", nullable = false)
    private ViewSetEntity viewSet;

    @Column(nullable = false) @NotNull @Size(min = 1, max = 255)
    private String name;

    private Boolean defaultView;

    /**
     * The view_id foreign key sits on the legend table, and removing a legend from this list
     * deletes its row.
     */
    @OneToMany(orphanRemoval=true, cascade=CascadeType.ALL)
    @JoinColumn(name="view_id", referencedColumnName="id", nullable = false)
    private List<ViewLegendEntity> legends;

    /**
     * Replacing the tree deletes the old component row.
     */
    @NotNull @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name="view_component_id", nullable = false)
    private ViewComponentEntity viewComponentTree;

}
