package com.fendenex.environet.evo.multiserver.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;

/**
 * The credentials used to sign in to the other evo servers; the password travels Base64 encoded.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EvoServerCredentialsDto {
    private String username;
    private String password;

    /**
     * The password as plain text, or null when none is set.
     */
    public String getDecodedPassword() {
        // The bytes become text in the platform's default charset. commons-codec skips characters
        // outside the Base64 alphabet instead of failing.
        return password == null ? null : new String(Base64.decodeBase64(password));
    }
}
