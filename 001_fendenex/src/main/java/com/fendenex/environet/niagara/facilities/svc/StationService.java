/*
 * Reads and changes station-level state on a Niagara station. It collects host, platform, JVM, OS
 * and Fox login details into a StationDto, builds station file paths under the Niagara home
 * directory, applies name and unit-conversion updates, runs restart, save and kill actions, and
 * sends email with copied attachments. The class keeps no per-instance state: each method reads
 * Sys, Environet or the platform service at the time it is called. performStationAction checks the
 * requested action string and hands it to the private restart, save or kill helper.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.util.PointUtils;
import com.fendenex.environet.util.SystemConfigurationUtils;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BServerConnections;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.sys.station.Station;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailPartList;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SystemFiles;
import javax.baja.sys.Sys;
import javax.baja.units.BUnitConversion;

import org.apache.commons.io.FileUtils;

public class StationService {
    static final String STATION_DIR_NAME = "daemonhome/stations";

    public StationDto getStationConfiguration() {
        StationDto stationDto = new StationDto();
        stationDto.setSystemDate(new Date());
        stationDto.setNiagaraVersion(Environet.getNiagaraVersion(null));
        stationDto.setEnvironetVersion(SystemConfigurationUtils.getVendorVersion("environetCore"));
        // With no running station the name stays null, and host is then the bare hostname.
        String stationName = Sys.getStation() == null ? null : Sys.getStation().getStationName();
        stationDto.setStationName(stationName);
        String host = Environet.getHostname();
        // Example: hostname "ctrl01" and station "Main" give "ctrl01 (Main)". A null or blank name
        // leaves the host unchanged.
        if (stationName != null && !stationName.trim().isEmpty()) {
            host = String.format("%s (%s)", host, stationName);
        }
        stationDto.setHost(host);
        stationDto.setHostId(Environet.getHostId(null));
        BSystemPlatformService platformSvc = Environet.getSystemService();
        // Leases the platform service before any of its properties are read by the getters below.
        platformSvc.lease();
        stationDto.setJavaVmName(platformSvc.getJavaVmName());
        stationDto.setJavaVmVendor(platformSvc.getJavaVmVendor());
        stationDto.setJavaVmVersion(platformSvc.getJavaVmVersion());
        stationDto.setOsArch(platformSvc.getOsArch());
        stationDto.setOsName(platformSvc.getOsName());
        stationDto.setOsVersion(platformSvc.getOsVersion());
        stationDto.setModel(platformSvc.getModel());
        stationDto.setLocale(platformSvc.getLocale());
        // Overwrites the local JVM date set at the top with the platform service's system time.
        stationDto.setSystemDate(new Date(platformSvc.getSystemTime().getMillis()));
        stationDto.setTimeZone(platformSvc.getTimeZone().toString());
        stationDto.setCurrentCpuUsage(platformSvc.getCurrentCpuUsage());
        stationDto.setOverallCpuUsage(platformSvc.getOverallCpuUsage());
        stationDto.setNumCpus(platformSvc.getNumCpus());
        stationDto.setTotalPhysicalMemory(platformSvc.getTotalPhysicalMemory());
        stationDto.setFreePhysicalMemory(platformSvc.getFreePhysicalMemory());
        stationDto.setEngineWatchdogPolicy(platformSvc.getEngineWatchdogPolicy().toString());
        // Duration properties such as the watchdog timeout and autosave frequency are stored as
        // milliseconds through getMillis.
        stationDto.setEngineWatchdogTimeout(platformSvc.getEngineWatchdogTimeout().getMillis());
        stationDto.setStationAutosaveEnabled(platformSvc.getIsStationAutoSaveEnabled());
        stationDto.setStationAutosaveFrequency(platformSvc.getStationAutoSaveFrequency().getMillis());
        stationDto.setStationSaveBackupCount(platformSvc.getStationSaveBackupCount());
        stationDto.setTimezoneDayModeSupport(platformSvc.getTimezoneDayModeSupport().toString());
        stationDto.setLocalDaemonAccess(platformSvc.getLocalDaemonAccess().toString());
        stationDto.setLocalDaemonPort(platformSvc.getLocalDaemonPort());
        stationDto.setAllowStationRestart(platformSvc.getAllowStationRestart());
        BFoxService foxService = Environet.getFoxService();
        BServerConnections serverConnections = foxService.getServerConnections();
        BFoxServerConnection[] foxServerConnections = serverConnections.getChildren(BFoxServerConnection.class);
        // The list starts empty, so a station with no Fox connections reports an empty list, not
        // null.
        stationDto.setLoggedInUsers(new ArrayList<>());
        for (BFoxServerConnection foxServerConnection : foxServerConnections) {
            StationDto.LoggedInUser loggedInUser = new StationDto.LoggedInUser();
            loggedInUser.setUsername(foxServerConnection.getLastLoginUsername());
            loggedInUser.setLastLoginTime(new Date(foxServerConnection.getLastLoginTime().getMillis()));
            loggedInUser.setApplication(foxServerConnection.getLastLoginApp());
            loggedInUser.setAddress(foxServerConnection.getLastLoginAddress());
            stationDto.getLoggedInUsers().add(loggedInUser);
        }
        return stationDto;
    }

    /**
     * Only builds a path. It neither checks that the file exists nor reads it. A null directory or
     * file name throws, each with its own message key.
     */
    public StationFileDto getStationFile(String stationDir, String stationFileName) {
        if (stationDir == null) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_DIRECTORY);
        }
        if (stationFileName == null) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
        }
        File niagaraHome = SystemFiles.getNiagaraHomeDirectory();
        //Allow passing in an empty station dir
        if (stationDir.trim().isEmpty()) {
            stationDir = "";
        }
        //Station file path
        String stationFilePath = niagaraHome.getAbsolutePath() + File.separator + stationDir + File.separator + stationFileName;
        StationFileDto stationFileDto = new StationFileDto();
        stationFileDto.setStationDirectory(stationDir);
        stationFileDto.setFileName(stationFileName);
        stationFileDto.setPath(stationFilePath);
        return stationFileDto;
    }

    public void performStationAction(StationDto update) throws Exception {
        if (update == null) {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
        }
        // A null or blank action throws STATION_MISSING_ACTION. A non-blank string that enumLookup
        // cannot match to a StationDto.Action throws STATION_INVALID_ACTION.
        if (update.getAction() != null && !update.getAction().trim().isEmpty()) {
            StationDto.Action actionToPerform = CommonUtils.enumLookup(update.getAction(), StationDto.Action.class);
            if (actionToPerform == null) {
                throw new InvalidParameterException(MessageKeys.STATION_INVALID_ACTION, update.getAction());
            }
            switch (actionToPerform) {
                case RESTART -> this.restartStation();
                case SAVE -> this.saveStation();
                case KILL -> this.killStation();
                // Any Action constant other than RESTART, SAVE and KILL is rejected with the same
                // invalid-action error.
                default ->
                        throw new InvalidParameterException(MessageKeys.STATION_INVALID_ACTION, update.getAction());
            }
        } else {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_ACTION);
        }
    }

    /**
     * Needs both a running station and an available local daemon, and throws otherwise. The kill
     * goes through a station surrogate on the local daemon session. It is asynchronous, so this
     * method can return before the station stops.
     */
    private void killStation() {
        if (Sys.getStation() == null) {
            throw new InvalidParameterException("platform", "system.error.notStation");
        }
        if (LocalSessionUtil.localDaemonIsAvailable()) {
            final String stationName = Sys.getStation().getStationName();
            try {
                final BStationSurrogate stationProxy = BStationSurrogate.make(LocalSessionUtil.getLocalSession(), stationName);
                stationProxy.killStationAsync();
            } catch (Exception e) {
                throw new InvalidParameterException("kill", "null");
            }

        } else {
            throw new InvalidParameterException("platform", "system.error.localDaemonUnavailable");
        }
    }

    /**
     * Changes only the fields the DTO supplies: the station name when non-blank, and the unit
     * conversion when non-null. Other fields are ignored.
     */
    public void updateStation(StationDto stationDto) {
        if (stationDto == null) {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
        }
        if (!StringUtils.isNullOrBlank(stationDto.getStationName())) {
            Sys.getStation().setStationName(stationDto.getStationName());
        }
        if (stationDto.getUnitConversion() != null) {
            BEnvironetService environetService = Environet.getService();
            // The enum constant name is lowercased before being passed to BUnitConversion.make, so
            // a constant METRIC would be passed as "metric".
            environetService.setUnitConversion(BUnitConversion.make(stationDto.getUnitConversion().name().toLowerCase()));
            // Temperature points are updated right after the new conversion is set on the
            // Environet service.
            PointUtils.updateTemperaturePoints();
        }
    }

    public void sendEmail(NiagaraSendEmailDto dto) throws IOException {
        String toAddresses = dto.getToAddresses();
        String subject = dto.getSubject();
        String bodyText = dto.getBodyText();
        BEmail email = new BEmail(toAddresses, subject, bodyText);
        if (dto.getReplyTo() != null && !dto.getReplyTo().trim().isEmpty()) {
            // The existing header is removed first so the message ends up with exactly one
            // Reply-To, set to the trimmed value.
            email.getHeaders().removeHeader("Reply-To");
            email.getHeaders().addHeader("Reply-To", dto.getReplyTo().trim());
        }
        String[] attachmentFilePaths = dto.getAttachmentFilePaths();
        // A null or empty attachment array skips all temp-directory work and sends the plain
        // message.
        if (attachmentFilePaths != null && attachmentFilePaths.length > 0) {
            BEmailPartList attachments = new BEmailPartList();
            //Create temp directory under station home
            File tempDir = new File(Sys.getStationHome().getAbsolutePath() + File.separator + "temp");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // createTempDirectory gives a uniquely named folder beginning with "emailtemp", so
            // each send has its own folder for attachment copies.
            Path emailTempDir = Files.createTempDirectory(tempDir.toPath(), "emailtemp");

            for (String path : attachmentFilePaths) {
                // Null entries and paths that do not exist are skipped silently. The email still
                // goes out with the remaining attachments.
                if (path != null) {
                    File attachment = new File(path);
                    if (attachment.exists()) {
                        String fileName = attachment.getName();
                        Path fromFile = Paths.get(path);
                        Path toFile = Paths.get(emailTempDir.toString() + File.separator + fileName);
                        // Two source paths with the same file name map to one copy, and the later
                        // file replaces the earlier one.
                        Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);
                        // The ^ in a file ord refers to the station home, which is where the temp
                        // folder was created. Example: folder "emailtemp123" and file "report.pdf"
                        // give "file:^temp/emailtemp123/report.pdf".
                        String ordStr = "file:^temp/" + emailTempDir.getFileName().toString() + "/" + fileName;
                        BOrd fileOrd = BOrd.make(ordStr);
                        attachments.addAttachment(fileOrd);
                    }
                }
            }
            email.setAttachments(attachments);
            // Deletion is scheduled for JVM exit, not for after the send. The copies therefore
            // stay in place while email.send reads them.
            FileUtils.forceDeleteOnExit(new File(emailTempDir.toString()));
        }
        email.send();
    }

    /**
     * Builds a DTO carrying the file's base64 content. Its path is derived from the same DTO
     * through getStationFilePath, so the directory and name must be set before that call.
     */
    public StationFileDto getStationFileDto(final String fileName, final String stationDirectory, final String bytesAsBase64) {
        final StationFileDto stationFileDto = new StationFileDto();
        stationFileDto.setStationDirectory(stationDirectory);
        stationFileDto.setFileName(fileName);
        stationFileDto.setBytesAsBase64(bytesAsBase64);
        stationFileDto.setPath(getStationFilePath(stationFileDto));
        return stationFileDto;
    }

    /**
     * Joins the parts with "/" on every platform, whereas getStationFile uses File.separator. A
     * null or blank directory gives a double slash, e.g. "/opt/niagara//a.txt".
     */
    public String getStationFilePath(StationFileDto stationFileDto) {
        File niagaraHome = SystemFiles.getNiagaraHomeDirectory();
        String stationDir = stationFileDto.getStationDirectory();
        if (stationDir == null || stationDir.trim().isEmpty()) {
            stationDir = "";
        }
        String stationFileName = stationFileDto.getFileName();
        return niagaraHome.getAbsolutePath() + "/" + stationDir + "/" + stationFileName;
    }

    private void restartStation() {
        EnvironetLogging.coreMessage(this, "Restarting station");
        // Resolves the platform service through its service ord and leases it before requesting
        // the restart.
        BSystemPlatformService localBSystemPlatformService = (BSystemPlatformService) BOrd.make("service:platform:SystemPlatformService").get();
        localBSystemPlatformService.lease(Integer.MAX_VALUE);
        localBSystemPlatformService.restartStation();
    }

    /**
     * Saves synchronously. On failure it logs the station name, or "[Unknown]" when no station is
     * running, then rethrows the original exception so performStationAction's caller sees it.
     */
    private void saveStation() throws Exception {
        try {
            Station.saveSync();
        } catch (Exception e) {
            String stationName;
            if (Sys.getStation() == null) {
                stationName = "[Unknown]";
            } else {
                stationName = Sys.getStation().getStationName();
            }
            EnvironetLogging.coreError(this, "Error saving station " + stationName);
            throw e;
        }
    }
}
