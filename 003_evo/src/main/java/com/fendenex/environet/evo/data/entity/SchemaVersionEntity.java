package com.fendenex.environet.evo.data.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The single row that records the version the data was last updated to by UpdateService; "0" is a
 * fresh install.
 */
@Entity
@Table(name = "schema_version")
@Data
public class SchemaVersionEntity {
    public static final long ID = 1L;

    /**
     * A new instance defaults to this fixed key, so saving it targets the one row.
     */
    @Id
    private long id = ID; // not auto generated!
    private String version;
}
