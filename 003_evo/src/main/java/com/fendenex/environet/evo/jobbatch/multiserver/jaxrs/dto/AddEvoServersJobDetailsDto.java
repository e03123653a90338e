/*
 * Carries one job of an add-evo-servers batch, which Jackson picks when jobType is
 * ADD_EVO_SERVERS. Its one detail is the server address.
 */
package com.fendenex.environet.evo.jobbatch.multiserver.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A job that adds the evo server at the given address.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddEvoServersJobDetailsDto extends JobDto {
    private String ip;

    @Override
    public String getUniqueId() {
        // The address also serves as the batch-unique key, so two jobs for the same address count
        // as duplicates in one batch.
        return ip;
    }
}
