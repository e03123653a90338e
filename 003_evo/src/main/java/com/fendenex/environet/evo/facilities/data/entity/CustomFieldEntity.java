package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One custom field value of a parent record; each kind of parent keeps its values in its own table
 * through a subclass (for example RackEntity.RackCustomField).
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class CustomFieldEntity extends BaseIdentifierEntity {

    /**
     * No cascade is set, so the domain must be saved before a value refers to it.
     */
    @ManyToOne
    @JoinColumn(name = "custom_field_domain_id")
    private CustomFieldDomainEntity domain;

    /**
     * Held as text, whatever the field means.
     */
    private String value;
}
