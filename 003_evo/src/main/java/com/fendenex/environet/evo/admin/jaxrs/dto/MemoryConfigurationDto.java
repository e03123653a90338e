/*
 * Carries only the two memory limits also held by ConfigurationDto, mapped by field for JAXB; the
 * all-arguments constructor takes the Tomcat value first, then the Niagara value.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemoryConfigurationDto {

    private int tomcatMaxAllocatedMemory;
    private int niagaraMaxAllocatedMemory;
}
