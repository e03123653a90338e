/*
 * Repository for certificates on a Niagara station, reached through NiagaraClient under
 * /certificates. It lists the certificates, fetches one, and imports new ones from XML text.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraCertificateDao {

    private final NiagaraClient niagaraClient;

    public CertificatesDto getCertificates(){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/certificates").build();

        return niagaraClient.sendRequest(niagaraRequestDto, CertificatesDto.class);
    }

    public StationFileDto getCertificate(String certificateId){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/certificates/" + certificateId).build();

        // A single certificate comes back as a StationFileDto, not as a CertificateDto like the
        // import result.
        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }

    public CertificateDto importCertificate(String certificateXml){
        // The request body is the XML text itself, not a marshaled DTO, so no JAXBException
        // handling is needed here, unlike the other DAOs.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.post("/certificates").entity(certificateXml).build();

        return niagaraClient.sendRequest(niagaraRequestDto, CertificateDto.class);
    }

}
