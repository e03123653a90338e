/*
 * Maps a saved report widget to the reportlet table with JPA, with Lombok generating its
 * accessors, equality and toString. Each reportlet owns a list of DataDefinition rows, and each of
 * those owns an ordered list of Entry rows. Persisting or deleting the reportlet cascades down
 * both levels. Enum fields are stored by name, and equality includes the inherited base fields.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletSortMethod;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Entity
@Table(name = "reportlet")
@EqualsAndHashCode(callSuper = true)
@ToString
public class ReportletEntity extends BaseEntity {

    /**
     * Stored as the enum constant's name, so renaming a ReportletChartType constant leaves
     * existing rows unreadable; the same holds for every STRING-mapped enum here.
     */
    @Enumerated(EnumType.STRING)
    private ReportletChartType chartType;
    private String title;

    private String userGrouping;

    /**
     * These range and threshold values are primitive doubles, so an unset value reads as 0.0 and a
     * null in the column cannot be loaded into them.
     */
    private double minRange;
    private double maxRange;
    private double warningLow;
    private double warningHigh;
    private double errorLow;
    private double errorHigh;
    private String xAxisLabel;
    private String yAxis1Label;
    private String yAxis2Label;

    private String userData;

    @Enumerated(EnumType.STRING)
    private FontFamily fontFamily;
    @Enumerated(EnumType.STRING)
    private FontColor fontColor;
    /**
     * Boxed, unlike the numeric fields above, so a reportlet may have no font size at all.
     */
    private Integer fontSize;
    @Enumerated(EnumType.STRING)
    private FontWeight fontWeight;
    @Enumerated(EnumType.STRING)
    private FontStyle fontStyle;

    /**
     * Lombok keeps the is prefix off the setter for a boolean named like this, giving
     * isHorizontal() and setHorizontal(); isNotDisplayed in Entry follows the same pattern.
     */
    private boolean isHorizontal;
    private String groupBy;
    private String sortByField;
    @Enumerated(EnumType.STRING)
    private ReportletSortMethod sortByMethod;

    /**
     * The foreign key lives on the child table, and nullable = false means a definition row cannot
     * exist without its reportlet. Dropping a definition from this list deletes its row on flush,
     * because of orphanRemoval.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "reportlet_id", referencedColumnName = "id", nullable = false)
    private List<DataDefinition> dataDefinitions;

    /**
     * Holds one data series, with its selector filters, as a separate entity; its entries cascade
     * from it the same way it cascades from the reportlet.
     */
    @Getter
    @Setter
    @Entity
    @Table(name = "reportlet_data_def")
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static class DataDefinition extends BaseIdentifierEntity {

        private String axis;
        @Enumerated(EnumType.STRING)
        private DataSetQuery.Category category;

        /**
         * The string ids go into their own table keyed by reportlet_data_def_id rather than into a
         * column of this entity's table.
         */
        @ElementCollection
        @CollectionTable(name = "reportlet_data_def_catid", joinColumns = @JoinColumn(name = "reportlet_data_def_id"))
        private List<String> categoryIds;
        private String categorySelectorLocation;
        private String categorySelectorRack;
        private String categorySelectorAsset;
        private String categorySelectorAssetEnclosure;
        private String categorySelectorDevice;
        private String categorySelectorGroup;
        private String categorySelectorCircuit;
        private String categorySelectorTenant;
        private String categorySelectorMaintenance;
        private String categorySelectorAlarm;
        private String categorySelectorPoint;
        private String categorySelectorAlarmTimeFrame;

        // entries kept in order via the "pos" column
        @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "reportlet_data_def_id", referencedColumnName = "id", nullable = false)
        @OrderColumn(name = "pos")
        private List<Entry> entries;


        @Getter
        @Setter
        @Entity
        @Table(name = "reportlet_data_def_entry")
        @EqualsAndHashCode(callSuper = true)
        @ToString
        public static class Entry extends BaseIdentifierEntity {

            private String name;
            private String label;
            /**
             * The escaped quotes make the column a quoted identifier, so the database takes
             * function as a plain name and not as a keyword.
             */
            @Column(name = "\"function\"")
            private String function;
            @Enumerated(EnumType.STRING)
            private DataSetQuery.TimeFrame timeframe;
            private long userTimeFrameStart;
            private long userTimeFrameEnd;
            @Enumerated(EnumType.STRING)
            private DataSetQuery.RollUp rollUp;
            @Enumerated(EnumType.STRING)
            private DataSetQuery.RollUpFunction rollUpFunction;
            private boolean isNotDisplayed;
        }
    }
}
