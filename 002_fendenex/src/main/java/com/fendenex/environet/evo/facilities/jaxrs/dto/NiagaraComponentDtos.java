package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Components sent to the station together, to be patched in one request.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NiagaraComponentDtos {
	/**
	 * The field name becomes the element name in XML and the property name in JSON, so renaming it
	 * changes what is sent.
	 */
	private List<NiagaraComponentDto> niagaraComponentDtos;
}
