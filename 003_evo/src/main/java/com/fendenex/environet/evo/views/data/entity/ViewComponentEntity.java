/*
 * JPA entity for the view_component table, holding one component of a view: its type, name,
 * geometry, label, background, hyperlink, area and data-query settings. Components nest through a
 * self-reference, where a group owns an ordered list of member components. Saving or deleting a
 * group cascades to its members. Lombok generates accessors, toString and an equals/hashCode that
 * includes the inherited fields.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.views.svc.LabelAlignment;
import com.fendenex.environet.evo.views.svc.LabelStyle;
import com.fendenex.environet.evo.views.svc.ViewComponentType;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality includes the inherited identifier and all fields except group, including the groupMembers
 * collection.
 */
@Entity
@Table(name = "view_component")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewComponentEntity extends BaseIdentifierEntity {
    /**
     * Stored as the enum constant's name, so renaming a ViewComponentType constant leaves existing
     * rows unreadable.
     */
    @Column(nullable = false)
    @NotNull
    @Enumerated(EnumType.STRING)
    private ViewComponentType componentType;

    /**
     * Owning side of the nesting; group_id is null for a top-level component. It is excluded from
     * equals and toString because the parent's groupMembers contains this component, and including
     * it would recurse without end.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private ViewComponentEntity group;

    /**
     * The pos column keeps the list order. Removing an element from this list deletes that
     * member's row. Equality compares members recursively.
     */
    @OneToMany(mappedBy = "group", orphanRemoval = true, cascade = CascadeType.ALL)
    @OrderColumn(name = "pos")
    private List<ViewComponentEntity> groupMembers;

    /**
     * Required at both the database and bean-validation level, and must be 1 to 255 characters.
     */
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String displayName;

    // Position and size
    private Double x;
    /**
     * Wrapper types map to nullable columns, so any of these can be unset.
     */
    private Double y;
    private Double width;
    private Double height;

    // Label properties
    private String labelText;
    private String labelDisplayType;

    @Enumerated(EnumType.STRING)
    private LabelAlignment labelHAlign;

    @Enumerated(EnumType.STRING)
    private LabelAlignment labelVAlign;

    private Double labelHPadding;
    private Double labelVPadding;

    @Enumerated(EnumType.STRING)
    private LabelStyle labelTextStyle;

    private Boolean scaleText;

    // Background and style properties
    @Enumerated(EnumType.STRING)
    private LabelStyle bgStyle;
    private Double bgOpacity;
    private Double heatmapResolution;
    private String colorScale;
    private String URL;

    // Hyperlink properties
    private String hyperlinkTarget;
    private String hyperlinkUrl;

    // Area vertices, stored as a single string
    private String areaVertices;

    // Data Set Query properties
    private Double dataRangeMin;
    private Double dataRangeMax;
    /**
     * Stored by the constant's name, like the other enum fields.
     */
    @Enumerated(EnumType.STRING)
    private DataSetQuery.TimeFrame dataRangeTimeframe;
    private String dataUserEntryName;
    private String dataUserEntryLabel;
    @Enumerated(EnumType.STRING)
    private DataSetQuery.Category dataCategory;
    private String dataCategoryId;
}
