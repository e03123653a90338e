package com.fendenex.environet.evo.jaxrs.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

/**
 * Fields shared by most DTOs: id, optimistic lock version, audit fields, and the links the
 * resources add.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseDto implements Serializable {
	/**
	 * Lombok equals and hashCode cover every field here, versionValidated and links included.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Primitive, so a record sent without a version is checked as version 0.
	 */
	private int version;
	private String createdBy;
	private Date createdDateTime;
	private String lastUpdatedBy;
	private Date updatedDateTime;
	private List<LinkDto> links;

	/**
	 * Set on the server once the version was checked (or the dto was just read from its entity);
	 * it is not part of the wire format, so a client cannot skip the check.
	 */
	@XmlTransient
	private boolean versionValidated;

	/**
	 * Creates the list on first use; links stays null until a link is added.
	 */
	public void addLink(LinkDto linkDto) {
		// Created lazily; JAXB writes nothing for a null list, so a dto without links marshals no
		// links element.
		if (links == null) {
			links = new ArrayList<>();
		}
		links.add(linkDto);
	}
}
