package com.fendenex.environet.evo.data.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * Base of the entities with a string identifier, which HibernateIdGenerator fills with a new UUID
 * when the entity is first persisted.
 */
@MappedSuperclass
@Data
public abstract class BaseIdentifierEntity {

    /**
     * The generator name links this field to HibernateIdGenerator, so both annotations must use
     * the same name.
     */
    @Id
    @GeneratedValue(generator = "evo-uuid")
    @GenericGenerator(name = "evo-uuid", strategy = "com.fendenex.environet.evo.data.HibernateIdGenerator")
    private String id;
}
