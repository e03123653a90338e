/*
 * Persists one legend of a view: a required name, the data category it shows, and an optional
 * entry name, numeric range bounds and color scale.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Represents a legend.</p>
 */
@Entity
@Table(name="view_legend")
@Data @EqualsAndHashCode(callSuper=true)
public class ViewLegendEntity extends BaseIdentifierEntity {

    @Column(nullable = false) @NotNull @Size(min = 1, max = 255)
    private String name;

    /**
     * Stored by constant name, so renaming a Category constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private DataSetQuery.Category category;

    private String entryName;

    // TODO Create validator that ensures min/max values only for number valued categories.
    private Double dataRangeMin;
    /**
     * Both bounds are boxed and may be null independently.
     */
    private Double dataRangeMax;

    private String colorScale;

}
