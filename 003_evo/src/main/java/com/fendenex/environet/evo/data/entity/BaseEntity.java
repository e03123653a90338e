/*
 * Mapped superclass that adds creation and update audit fields and an optimistic-lock version to
 * entities built on BaseIdentifierEntity.
 */
package com.fendenex.environet.evo.data.entity;

import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BaseEntity extends BaseIdentifierEntity {

    private long createdDateTime;

    private long updatedDateTime;

    private String createdBy;

    private String lastUpdatedBy;

    /**
     * JPA increments the version on each update and rejects a flush whose version is stale, which
     * is why no setter is generated.
     */
    @Version
    @Setter(AccessLevel.NONE)
    private int version;
}
