package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A custom field name for one kind of record; the custom field values point at it.
 */
@Entity
@Table(name = "custom_field_domain")
@Data
@EqualsAndHashCode(callSuper = true)
public class CustomFieldDomainEntity extends BaseEntity {

    private String name;

    /**
     * Stored by constant name, so renaming a CustomFieldDomainType constant leaves old rows
     * unreadable, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private CustomFieldDomainType domainType;
}
