/*
 * Request and response body for the HTTPS config endpoints, with accessors generated by Lombok;
 * key and certificate contents travel as strings.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@Data
public class HttpsConfigDto {

    private Boolean httpsConfigFailed;

    private Boolean httpsOn;

    private Boolean usingProvidedCert;

    private String privateKeyFileBytes;

    private String publicCertFileBytes;

    private String intermediateCertFileBytes;

}
