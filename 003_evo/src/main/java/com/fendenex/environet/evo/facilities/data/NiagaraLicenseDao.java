/*
 * Lists, reads and imports licences on the station, each call building one request and sending it
 * through NiagaraClient. The list comes back as a LicensesDto, a single licence as a
 * StationFileDto, and an import as a LicenseDto.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * Licence listing and import through the Niagara /licenses endpoint.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraLicenseDao {

    /**
     * Final field set through the Lombok-generated constructor.
     */
    private final NiagaraClient niagaraClient;

    public LicensesDto getLicenses() {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/licenses").build();

        return niagaraClient.sendRequest(niagaraRequestDto, LicensesDto.class);
    }

    public StationFileDto getLicense(String licenseId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/licenses/" + licenseId).build();

        // A single licence is read as a station file DTO, not as a LicenseDto.
        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }

    /**
     * This entity overload takes a String and throws no checked JAXBException, so unlike the DTO
     * writes elsewhere no try block is needed.
     */
    public LicenseDto importLicense(String licenseXml) {
        // The licence file's XML is sent as it is, like the certificate import.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.post("/licenses").entity(licenseXml).build();

        // The station's reply is read back as the imported licence.
        return niagaraClient.sendRequest(niagaraRequestDto, LicenseDto.class);
    }
}
