package com.fendenex.environet.evo.multiserver.data.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The single row (id 1) of credentials used to sign in to the other evo servers. The password is
 * kept Base64 encoded, as sent by the client.
 */
@Entity
@Table(name = "evo_server_credentials")
@Data
public class EvoServerCredentialsEntity {
    public static final long ID = 1L;

    @Id
    private long id = ID; // not auto generated, so a new instance merged replaces the single row
    private String username;
    /**
     * The password is stored as received, still Base64 encoded.
     * EvoServerCredentialsDto.getDecodedPassword gives the plain text.
     */
    private String password;
}
