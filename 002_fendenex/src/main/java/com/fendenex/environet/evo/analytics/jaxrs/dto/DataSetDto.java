package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One item of a data set query (an alarm, device, point, rack, ...) with the entries the query
 * asked for. The names (site, rack, device, ...) describe where the item sits; which of them are
 * set depends on the category.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class DataSetDto {
	/** The name of a DataSetQuery.Category constant. */
	private String category;
	private String categoryId;
	private String displayName;
	private String path;
	private String siteName;
	private String rackName;
	private String deviceName;
	private String circuitName;
	private String pointName;
	private String assetName;
	private String assetEnclosureName;
	private String groupPath;
	private String alarmSource;
	private Date alarmTime;
	private String maintenanceName;
	/** Formatted date and time. */
	private String maintenanceActualStart;
	/**
	 * Both tenant lists stay null until their first add, so readers must treat null as empty.
	 */
	private List<String> tenantIds;
	private List<String> tenantNames;
	private ComponentStatusDto status;
	/** Set on data sets that another evo server returned. */
	private boolean fromRemoteServer;
	private List<LinkDto> links;
	private List<Entry> entries;

	/**
	 * Duplicates and nulls are added as given.
	 */
	public void addTenantId(String tenantId) {
		if (tenantIds == null) {
			tenantIds = new ArrayList<>();
		}
		tenantIds.add(tenantId);
	}

	public void addTenantName(String tenantName) {
		if (tenantNames == null) {
			tenantNames = new ArrayList<>();
		}
		tenantNames.add(tenantName);
	}

	public void removeEntry(Entry entry) {
		if (entries != null) {
			entries.remove(entry);
		}
	}

	/**
	 * The values of one entry selector of the query. Values left null by the builder mean the
	 * item has no data for the entry.
	 */
	@Data
	@NoArgsConstructor
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Entry {
		/** The selector's label, unique within the query. */
		private String label;
		/** The CategoryEntry constant name of the selector's entry. */
		private String name;
		private String pointId;
		private String units;
		private ComponentStatus status;
		private String alarmLowLimit;
		private String alarmHighLimit;
		private String warnLowLimit;
		private String warnHighLimit;
		private List<Value> values;

		/**
		 * Takes the label and the entry name from the selector; the name is written as the
		 * category's constant name.
		 */
		public Entry(DataSetQuery.EntrySelector entrySelector, DataSetQuery.Category category) {
			// Only the label and name are set here; the other fields stay null until the builder
			// fills them.
			this.label = entrySelector.getEntryLabel();
			this.name = CategoryEntry.normalizeEntryName(entrySelector.getEntryName(), category);
		}

		/**
		 * A value, and for historical values its time as an ISO 8601 time stamp.
		 */
		@Data
		@NoArgsConstructor
		@AllArgsConstructor
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Value {
			private String value;
			private String timestamp;

			/**
			 * Leaves timestamp null, as for a value that is not historical.
			 */
			public Value(String value) {
				this.value = value;
			}
		}
	}
}
