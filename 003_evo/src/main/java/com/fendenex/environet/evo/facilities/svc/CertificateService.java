/*
 * Imports and deletes certificates. An import sends the XML to Niagara, then writes the returned
 * bytes to the station file at the path Niagara reports. A delete asks Niagara for the
 * certificate's file path and removes that file with java.nio.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraCertificateDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CertificateService {

    private final NiagaraCertificateDao niagaraCertificateDao;

    private final StationService stationService;

    public CertificatesDto getCertificates() {
        return niagaraCertificateDao.getCertificates();
    }

    /**
     * Null and empty input give different message keys; whitespace-only XML passes both checks.
     */
    public CertificateDto importCertificate(String certificateXml) throws IOException {
        if (certificateXml == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_NOT_PROVIDED);
        }
        if (certificateXml.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_EMPTY);
        }

        final CertificateDto certificateDto = niagaraCertificateDao.importCertificate(certificateXml);
        // Both the file path and the Base64 content come from Niagara's response, not from the
        // caller.
        stationService.writeFile(certificateDto.getPath(), certificateDto.getBytesAsBase64());

        return certificateDto;
    }

    public void deleteCertificate(String certificateId) throws IOException {
        // Blank and whitespace-only ids are rejected the same way as null.
        if (certificateId == null || certificateId.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_MISSING_ID);
        }
        final StationFileDto stationFileDto = niagaraCertificateDao.getCertificate(certificateId);
        final Path path = Paths.get(stationFileDto.getPath());
        // Files.delete throws NoSuchFileException if the file is absent. Only the local file is
        // removed; no delete call goes to Niagara.
        Files.delete(path);
    }
}
