package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A rendered copy of a report, kept in the file store (filePath is relative to it), with the
 * report's title, description and grouping at the time and the id of the report it came from.
 */
@Entity
@Table(name = "archived_report")
@Data
@EqualsAndHashCode(callSuper = true)
public class ArchivedReportEntity extends BaseEntity {
    private String title;
    private String description;
    private String userGrouping;
    private String originalReportId;
    private String filePath;
    /**
     * Stored by constant name, not ordinal, so reordering or adding FileType constants keeps
     * existing rows readable.
     */
    @Enumerated(EnumType.STRING)
    private FileType fileType;
}
