/*
 * Persistent record in the evo_server_jsession table that pairs one server, joined through the
 * evoServerId column, with a session id string. Lombok equality includes the inherited identifier
 * fields.
 */
package com.fendenex.environet.evo.multiserver.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
@Entity
@Table(name = "evo_server_jsession")
public class EvoServerSessionEntity extends BaseIdentifierEntity {

    @OneToOne
    @JoinColumn(name = "evoServerId")
    private EvoServerEntity evoServer;

    private String jSessionId;

}
