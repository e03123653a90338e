package com.fendenex.environet.evo.jaxrs.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link to a resource: its relation to the object that carries it and the URI.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private Relationship rel;
	private String href;

	/**
	 * The constant names are written as they are, in lower case like the link relations of the web.
	 */
	public enum Relationship {
		/**
		 * Renaming a constant changes the rel value clients receive.
		 */
		self,
		image
	}
}
