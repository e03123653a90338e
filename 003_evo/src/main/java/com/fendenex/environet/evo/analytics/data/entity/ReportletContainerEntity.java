package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Models a reportlet container within a report.
 * 
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "reportlet_container")
@NoArgsConstructor
public class ReportletContainerEntity extends BaseIdentifierEntity {
	
	/**
	 * Optimistic locking counter managed by the persistence provider; no setter so callers cannot
	 * bump it and bypass concurrent-update detection.
	 */
	@Version
	@Setter(AccessLevel.NONE)
	protected int version;					// The entity versioning data

	private int xLocation;					// The x axis location of the container

	private int yLocation;					// The y axis location of the container

	private int height;						// The height of the container

	private int width;						// The width of the container

	private int pageNumber;					// The page number on which this item is located

	/**
	 * No cascade here, so the reportlet must already be persistent before a container referencing
	 * it is saved.
	 */
	@ManyToOne
	@JoinColumn(name = "reportlet_id")
	private ReportletEntity reportlet;

}
