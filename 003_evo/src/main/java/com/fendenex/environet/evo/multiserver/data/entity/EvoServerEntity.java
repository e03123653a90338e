package com.fendenex.environet.evo.multiserver.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Another evo server this one reads from, by its address. The system name, time zone offset
 * (e.g. "+0100") and connection status are filled in from the server's system status each time a
 * session to it is checked. The row with id "localhost" is this server itself.
 */
@Entity
@Table(name = "evo_server")
@Data
@EqualsAndHashCode(callSuper = true)
public class EvoServerEntity extends BaseEntity {

    /**
     * The address is required and unique, one row per server, so saving a second row with the same
     * ip fails.
     */
    @Column(nullable = false, unique = true)
    private String ip;

    private String systemName;

    /**
     * Kept as the text the server reported, for example "+0100". It is not parsed here.
     */
    private String timeZoneOffset;

    private boolean enabled;

    private boolean secureConnectionEnabled;

    private String connectionStatus;
}
