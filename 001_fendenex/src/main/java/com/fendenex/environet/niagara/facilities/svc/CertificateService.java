/*
 * Reads, imports and locates vendor certificate files kept under the Niagara home's
 * security/certificates directory. Listing scans that directory for names ending in
 * ".certificate", reads each one as text and parses it through getCertificateFromXml. That parser
 * requires a root element named "certificate" with a non-blank vendor attribute. Import parses the
 * same way, derives the file name from the vendor, and passes the name, directory and base64 text
 * to StationService. Lookup by id only builds the file name and asks StationService for its path.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.nre.util.SystemFiles;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class CertificateService {

    /**
     * Resolved against the Niagara home when listing, and passed as the station directory on
     * import and lookup.
     */
    private static final String NIAGARA_CERTIFICATES_DIR = "security/certificates";
    /**
     * Also gives the required XML root element name once its leading dot is dropped.
     */
    private static final String NIAGARA_CERTIFICATE_SUFFIX = ".certificate";

    public CertificateService() {
    }

    public CertificatesDto getCertificates() {
        CertificatesDto certificatesDto = new CertificatesDto();

        List<File> files = getCertificateFiles();
        for (File filePath : files) {
            String filePathName = filePath.getAbsolutePath();
            // Each file is handled on its own, so a read or parse failure is logged, that file is
            // skipped, and the rest are still returned.
            try {
                byte[] encodedFileBytes = Files.readAllBytes(Paths.get(filePathName));
                CertificateDto certificateDto = getCertificateFromXml(new String(encodedFileBytes));
                // The list is created only when the first certificate parses, so with no readable
                // certificates it stays as CertificatesDto first had it.
                if (certificatesDto.getCertificates() == null) {
                    certificatesDto.setCertificates(new ArrayList<>());
                }
                certificatesDto.getCertificates().add(certificateDto);
            } catch (Exception e) {
                EnvironetLogging.coreWarning(this, "Error reading certificate " + filePathName);
                e.printStackTrace();
            }
        }

        return certificatesDto;
    }

    public CertificateDto importCertificate(String xmlCertificate) {
        CertificateDto certificateDto = getCertificateFromXml(xmlCertificate);

        StationService stationSvc = new StationService();
        // The certificate id is the vendor attribute, so a vendor of "abc" gives the file name
        // "abc.certificate".
        String fileName = certificateDto.getCertificateId() + NIAGARA_CERTIFICATE_SUFFIX;
        // A vendor holding a path separator, such as "x/abc", fails here and is reported with the
        // missing-vendor message.
        if (!isPlainFileName(fileName)) {
            throw new InvalidParameterException(MessageKeys.XML_MISSING_VENDOR);
        }
        // The caller's XML text is encoded as given, using the platform default charset for the
        // bytes.
        String bytesAsBase64 = Base64.getEncoder().encodeToString(xmlCertificate.getBytes());
        StationFileDto stationFileDto = stationSvc.getStationFileDto(fileName, NIAGARA_CERTIFICATES_DIR, bytesAsBase64);
        certificateDto.setBytesAsBase64(stationFileDto.getBytesAsBase64());
        certificateDto.setPath(stationFileDto.getPath());

        return certificateDto;
    }

    /**
     * Only builds the file name and resolves its path, and neither reads the file nor checks that
     * it exists.
     */
    public StationFileDto getCertificate(String certificateId) {
        if (certificateId == null || certificateId.trim().isEmpty()
                || !isPlainFileName(certificateId + NIAGARA_CERTIFICATE_SUFFIX)) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_MISSING_ID);
        }
        StationService stationSvc = new StationService();
        StationFileDto stationFileDto = new StationFileDto();
        stationFileDto.setStationDirectory(NIAGARA_CERTIFICATES_DIR);
        stationFileDto.setFileName(certificateId + NIAGARA_CERTIFICATE_SUFFIX);
        stationFileDto.setPath(stationSvc.getStationFilePath(stationFileDto));

        return stationFileDto;
    }

    /**
     * Rejects names containing '/' or '\', and any name that File would not treat as a single last
     * path element.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    private List<File> getCertificateFiles() {
        File niagaraHome = SystemFiles.getNiagaraHomeDirectory();
        File certDir = new File(niagaraHome.getAbsolutePath() + "/" + NIAGARA_CERTIFICATES_DIR);

        List<File> certificates = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read, which yields an
        // empty list; only the name suffix is checked, not whether an entry is a file.
        File[] files = certDir.listFiles();
        if (files != null) {
            for (File currentFile : files) {
                // find the files with the specified suffix, skip all others
                if (currentFile.getName().endsWith(NIAGARA_CERTIFICATE_SUFFIX)) {
                    certificates.add(currentFile);
                }
            }
        }

        return certificates;
    }

    /**
     * Parse errors become XML_INVALID with the cause attached. Version, generated and expiration
     * are copied as they are and may be null, and only vendor is required.
     */
    private CertificateDto getCertificateFromXml(String xml) {
        // get root xml element from the string
        XElem root;
        try {
            XParser xmlDoc = XParser.make(new ByteArrayInputStream(xml.getBytes()));
            root = xmlDoc.parse();
        } catch (Exception e) {
            throw new InvalidParameterException(MessageKeys.XML_INVALID, e);
        }
        if ( root == null ) {
            throw new InvalidParameterException(MessageKeys.XML_MISSING_ROOT);
        }

        if (!NIAGARA_CERTIFICATE_SUFFIX.substring(1).equals(root.name())) { // substring is to get rid of the '.' in the suffix
            throw new InvalidParameterException(MessageKeys.XML_INCORRECT_ROOT, root.name());
        }
        String vendor = root.get("vendor");
        if (vendor == null || vendor.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.XML_MISSING_VENDOR);
        }

        CertificateDto cert = new CertificateDto();
        cert.setCertificateId(vendor);
        cert.setCertificateVersion(root.get("version"));
        cert.setGenerated(root.get("generated"));
        cert.setExpiration(root.get("expiration"));

        return cert;
    }
}
