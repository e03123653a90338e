/*
 * Lists, imports, deletes and requests Niagara licenses, and checks whether the license device
 * limit allows another enabled device. getLicenses takes the DAO's license list and drops every
 * entry whose ".license" file is missing from the licenses directory. getGeistLicense searches
 * that filtered list, and validateDeviceLicenseAvailable reads the found license's device tier. A
 * static flag, shared by all instances, records whether a count mismatch is currently logged, so
 * each change between in-sync and out-of-sync is logged once.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraLicenseDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseRequestDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LicenseService {

    @Lazy
    private final DeviceService deviceService;
    private final EmailService emailService;
    private final NiagaraLicenseDao niagaraLicenseDao;
    private final StationService stationService;
    public static final String NIAGARA_LICENSE_SUFFIX = ".license";

    private static final String ENVIRONET_LICENSE_NAME = "Geist";
    private static final int UNLIMITED_AVAILABLE_DEVICES = -1;

    // If the license availableDevices tier value is -1, then we can have unlimited enabled devices.
    // If the -1 value is not detected, then you can only have as many enabled devices as in the Niagara license.

    // Remembers whether an out-of-sync device count has already been logged.
    private static boolean enabledGeistDeviceCountMismatch = false;

    public LicensesDto getLicenses() {
        LicensesDto licensesDto = niagaraLicenseDao.getLicenses();

        // The relative path is resolved against the JVM's working directory, so which files are
        // found depends on where the process was started.
        File licensesDir = new File("../../niagara/security/licenses");
        Iterator<LicenseDto> licenseIterator = licensesDto.getLicenses().iterator();
        while (licenseIterator.hasNext()) {
            LicenseDto licenseDto = licenseIterator.next();
            // The id is used with its exact case; an id of "Geist" gives
            // "<licensesDir>/Geist.license".
            File licenseFile = new File(licensesDir.getAbsolutePath() + "/" + licenseDto.getLicenseId() + NIAGARA_LICENSE_SUFFIX);
            if (!licenseFile.exists()) {
                // Removing through the iterator avoids ConcurrentModificationException and changes
                // the DAO's list in place.
                licenseIterator.remove();
            }
        }

        return licensesDto;
    }

    /**
     * Returns the first license whose id equals "Geist" ignoring case, or null if none survived
     * the file-existence filter.
     */
    LicenseDto getGeistLicense(){
        LicenseDto geistLicenseDto = null;
        LicensesDto licensesDto = this.getLicenses();
        for(LicenseDto licenseDto : licensesDto.getLicenses()){
            if(ENVIRONET_LICENSE_NAME.equalsIgnoreCase(licenseDto.getLicenseId())){
                geistLicenseDto = licenseDto;
                break;
            }
        }

        return geistLicenseDto;
    }

    public void requestLicense(LicenseRequestDto request) {
        if (request == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_NULL_DEFINITION);
        }

        if (request.getSendTo() == null || request.getSendTo().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_SEND_TO);
        }

        // Only a null subject is rejected, so an empty subject passes; replyTo is not checked at
        // all.
        if (request.getSubject() == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_SUBJECT);
        }

        if (request.getBody() == null || request.getBody().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_BODY);
        }

        String toAddresses = request.getSendTo();
        String replyTo = request.getReplyTo();
        String subject = request.getSubject();
        String bodyText = request.getBody();
        // License requests are always sent without an attachment.
        String attachmentFilePath = null;

        emailService.sendMail(toAddresses, replyTo, subject, bodyText, attachmentFilePath);
    }

    public LicenseDto importLicense(String licenseXml) throws IOException {
        if (licenseXml == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_NOT_PROVIDED);
        }

        if (licenseXml.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_EMPTY);
        }

        LicenseDto licenseDto = niagaraLicenseDao.importLicense(licenseXml);
        // The file is written only after the DAO import succeeds; an IOException from the write
        // propagates to the caller, and the DAO import is not undone.
        stationService.writeFile(licenseDto.getPath(), licenseDto.getBytesAsBase64());

        return licenseDto;
    }

    public void deleteLicenseFile(String licenseId) throws IOException {
        if (licenseId == null || licenseId.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_ID);
        }

        // The stored path comes from the DAO, and Files.delete throws NoSuchFileException if the
        // file is already gone.
        StationFileDto stationFileDto = niagaraLicenseDao.getLicense(licenseId);
        Path path = Paths.get(stationFileDto.getPath());

        Files.delete(path);
    }

    void validateDeviceLicenseAvailable() {
        // Both counts stay 0 when there is no matching license or no device tier, so the limit
        // check below throws for any database count, including 0.
        int niagaraDeviceLimit = 0;
        int niagaraEnabledCount = 0;
        LicenseDto geistLicense = getGeistLicense();
        if(geistLicense != null && geistLicense.getDevicesTier() != null){
            niagaraDeviceLimit = geistLicense.getDevicesTier().getLimit();
            niagaraEnabledCount = geistLicense.getDevicesTier().getEnabledCount();
        }

        if (niagaraDeviceLimit != UNLIMITED_AVAILABLE_DEVICES) {
            long databaseEnabledCount = deviceService.getEnabledNetworkedDeviceCount();
            // The warning fires only on the first mismatch. Later mismatches stay silent until the
            // counts match again, which clears the flag and logs an info message.
            if (niagaraEnabledCount != databaseEnabledCount && !enabledGeistDeviceCountMismatch) {
                enabledGeistDeviceCountMismatch = true;
                EvoLogger.warning("Niagara enabled device count (" + niagaraEnabledCount +") is out of sync with the database enabled device count (" + databaseEnabledCount + ").");
            } else if (niagaraEnabledCount == databaseEnabledCount && enabledGeistDeviceCountMismatch) {
                enabledGeistDeviceCountMismatch = false;
                EvoLogger.info("Niagara enabled device count (" + niagaraEnabledCount +") is back in sync with the database enabled device count (" + databaseEnabledCount + ").");
            }
            // The database count, not the Niagara count, is compared with the limit. With a limit
            // of 10, a count of 10 throws and a count of 9 passes.
            if (niagaraDeviceLimit <= databaseEnabledCount) {
                throw new InvalidParameterException(MessageKeys.DEVICE_LICENSE_LIMIT_EXCEEDED);
            }
        }
    }
}
