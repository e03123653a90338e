package com.fendenex.environet.evo.multiserver.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Another evo server, by its address; the system name, time zone offset and connection status
 * come from the server itself.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EvoServerDto extends BaseDto {
    /**
     * systemName, timeZoneOffset and connectionStatus are filled in from the remote server, so
     * they stay empty until a session to it has been checked.
     */
    private String ip;
    private String systemName;
    private String timeZoneOffset;
    private boolean enabled;
    private boolean secureConnectionEnabled;
    private String connectionStatus;
}
