package com.fendenex.environet.evo.metadata.jaxrs.dto;

import com.fendenex.common.CategoryEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The entries that data sets of a category can have: the category's own entries and the point
 * entries of the data sets asked for. The type is the name of a CategoryEntry.EntryType constant.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetCategoryMetadataDto {
    private String category;
    /**
     * This starts empty and is never null, so callers add to getEntries() directly.
     */
    private List<Entry> entries = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {
        private String name;
        private String type;

        /**
         * The entry must have a type. Its enum constant name is sent, not a translated label.
         */
        public Entry(CategoryEntry.Entry categoryEntry) {
            this.name = categoryEntry.name();
            this.type = categoryEntry.getType().name();
        }
    }
}
