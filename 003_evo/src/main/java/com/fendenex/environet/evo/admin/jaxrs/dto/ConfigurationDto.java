/*
 * Carries the system-wide settings as a mutable bean that JAXB maps by field, with Lombok
 * generating accessors, equals, hashCode and toString. The settings cover the system name,
 * scheduler and job manager thread counts and shutdown timeouts, Niagara server lists and admin
 * credentials, unit conversion, memory limits and two feature flags. copy() gives callers a
 * separate instance to change.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.environet.evo.metadata.svc.UnitConversion;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class ConfigurationDto {

    /**
     * Checked only when Bean Validation runs on this bean; a null name passes, and a name longer
     * than 255 characters fails with the bracketed message key.
     */
    @Size(max = 255, message = "{SYSTEM_NAME_INVALID_LENGTH}")
    private String systemName;
    /**
     * Lombok drops the is prefix from boolean fields named isX, so the accessors are
     * isAdminPasswordSet and setAdminPasswordSet, while JAXB field access keeps the full field
     * name for the XML element.
     */
    private boolean isAdminPasswordSet;
    private boolean isSchedulerEnabled;
    private int schedulerThreadCount;
    private int schedulerShutdownTimeout;
    private String niagaraServersRetrieve;
    private String niagaraServersUpdate;
    private String niagaraAdminUserName;
    private String niagaraAdminPassword;
    private boolean isJobManagerEnabled;
    private int jobManagerThreadCount;
    private int jobManagerShutdownTimeout;
    private UnitConversion unitConversion;
    private int tomcatMaxAllocatedMemory;
    private int niagaraMaxAllocatedMemory;
    private boolean serverAuditLogEnabled;
    private boolean multiServerEnabled;

    public ConfigurationDto() {
    }

    /**
     * Creates a shallow copy of this DTO; object fields are copied by reference.
     *
     * @return a copy of this object
     */
    public ConfigurationDto copy() {
        // Every field is copied one by one, so a new field must also be set here or the copy keeps
        // its default of null, false or 0.
        var clone = new ConfigurationDto();
        clone.setSystemName(systemName);
        clone.setUnitConversion(unitConversion);
        clone.setAdminPasswordSet(isAdminPasswordSet);
        clone.setSchedulerEnabled(isSchedulerEnabled);
        clone.setSchedulerThreadCount(schedulerThreadCount);
        clone.setSchedulerShutdownTimeout(schedulerShutdownTimeout);
        clone.setNiagaraServersRetrieve(niagaraServersRetrieve);
        clone.setNiagaraServersUpdate(niagaraServersUpdate);
        clone.setNiagaraAdminUserName(niagaraAdminUserName);
        clone.setNiagaraAdminPassword(niagaraAdminPassword);
        clone.setJobManagerEnabled(isJobManagerEnabled);
        clone.setJobManagerThreadCount(jobManagerThreadCount);
        clone.setJobManagerShutdownTimeout(jobManagerShutdownTimeout);
        clone.setTomcatMaxAllocatedMemory(tomcatMaxAllocatedMemory);
        clone.setNiagaraMaxAllocatedMemory(niagaraMaxAllocatedMemory);
        clone.setServerAuditLogEnabled(serverAuditLogEnabled);
        clone.setMultiServerEnabled(multiServerEnabled);
        return clone;
    }
}
