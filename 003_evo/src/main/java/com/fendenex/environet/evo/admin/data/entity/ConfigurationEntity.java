/*
 * JPA entity for the configuration table, with Lombok @Data accessors, holding system-wide
 * settings such as scheduler and job manager thread counts, Niagara server and admin credentials,
 * unit conversion and memory limits. The Niagara admin password is stored Base64-encoded, and its
 * hand-written accessors take the place of the Lombok ones, so callers get plain text.
 */
package com.fendenex.environet.evo.admin.data.entity;

import com.fendenex.environet.evo.metadata.svc.UnitConversion;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;

/**
 * This is intended to be a single row table in the database for the environet system
 */
@Entity
@Table(name = "configuration")
@Data
public class ConfigurationEntity {
    /**
     * Fixed at 1, so every save addresses the same primary key and the table keeps a single row.
     */
    @Id
    private long id = 1L; // not auto generated!
    private String systemName;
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
    /**
     * Stored by enum constant name, so renaming a UnitConversion constant stops existing rows from
     * being read.
     */
    @Enumerated(EnumType.STRING)
    private UnitConversion unitConversion;
    private int tomcatMaxAllocatedMemory;
    private int niagaraMaxAllocatedMemory;
    private boolean serverAuditLogEnabled;
    private boolean multiServerEnabled;

    /**
     * Decodes the stored column, so a stored "YWI=" returns "ab"; the bytes become text in the
     * platform default charset, matching the setter's getBytes().
     */
    public String getNiagaraAdminPassword() {
        if (niagaraAdminPassword == null) return null;
        return new String(Base64.decodeBase64(niagaraAdminPassword));
    }

    /**
     * null clears the column; otherwise the text's bytes in the default charset are
     * Base64-encoded, so "ab" is stored as "YWI=".
     */
    public void setNiagaraAdminPassword(String niagaraAdminPassword) {
        if(niagaraAdminPassword == null){
            this.niagaraAdminPassword = null;
        }else {
            this.niagaraAdminPassword = Base64.encodeBase64String(niagaraAdminPassword.getBytes());
        }

    }
}
