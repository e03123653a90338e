/*
 * Switches the web server between HTTP and HTTPS by overwriting the SSL conf file with one of two
 * templates, and places certificate files in the cert folder. Those files are either uploaded as
 * base64 or copied from a provided set. The current state is read from disk. HTTPS counts as on
 * when the SSL conf contains "SSLProtocol", and the provided cert is in use when the deployed key
 * equals the provided key byte for byte. An update first copies the cert and conf folders to
 * backup folders, then deploys files and restarts the server on a background thread. If that
 * restart fails, the backups are restored and the server is restarted again. Two static flags are
 * shared across calls: one blocks reads and updates until the restart thread finishes, and one
 * records whether the last restart had to roll back.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.multiserver.jaxrs.svc.EvoServerService;
import com.fendenex.environet.evo.system.jaxrs.dto.HttpsConfigDto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@NoArgsConstructor
public class HttpsConfigService {

    /**
     * Set by the restart thread: true after a failed restart, false after a successful one.
     * getHttpsConfig reports it to callers.
     */
    public static volatile boolean HTTPS_CONFIG_FAILED = false;
    /**
     * Set for the whole of an update, including the asynchronous restart. While it is true, both
     * public methods throw.
     */
    private static volatile boolean UPDATE_IN_PROGRESS = false;
    /**
     * Relative path, so it is resolved against the process's working directory.
     */
    static final String WEB_SERVER_HOME_PATH = "../../web";

    private static final String WEB_SERVER_CONF_PATH = WEB_SERVER_HOME_PATH + "/conf";
    /**
     * Holds the two SSL conf templates. It sits inside the conf folder, so it is included in the
     * conf backup and restore.
     */
    private static final String WEB_SERVER_ENVIRONET_CONF_PATH = WEB_SERVER_HOME_PATH + "/conf/environet-original";
    private static final String HTTPD_SSL_CONF_PATH = WEB_SERVER_HOME_PATH + "/conf/httpd-ssl.conf";
    private static final String HTTPD_SSL_OFF_CONF_PATH = WEB_SERVER_HOME_PATH + "/conf/environet-original/httpd-ssl-off.conf";
    private static final String HTTPD_SSL_ON_CONF_PATH = WEB_SERVER_HOME_PATH + "/conf/environet-original/httpd-ssl-on.conf";
    private static final String SEARCH_SSL_PROTOCOL = "SSLProtocol";

    private static final String WEB_SERVER_CERT_PATH = WEB_SERVER_HOME_PATH + "/cert";
    /**
     * Source of the default key and certificates that are used when no key is uploaded.
     */
    private static final String PROVIDED_CERT_PATH = WEB_SERVER_HOME_PATH + "/cert/provided";
    private static final String PRIVATE_KEY_FILE_NAME = "server.key";
    private static final String PUBLIC_CERT_FILE_NAME = "server.crt";
    private static final String INTERMEDIATE_CERT_FILE_NAME = "server-ca.crt";
    /**
     * Created by backupConfiguration. It is read back only by restoreConfiguration and removed
     * once an update finishes.
     */
    private static final String WEB_SERVER_CERT_BACKUP_PATH = WEB_SERVER_HOME_PATH + "/cert-backup";
    private static final String WEB_SERVER_CONF_BACKUP_PATH = WEB_SERVER_HOME_PATH + "/conf-backup";

    private EvoServerService evoServerService;
    private ConfigurationService configurationService;

    /**
     * The dependencies are injected lazily, so this service can be built before the two services
     * it uses are ready.
     */
    @Autowired
    @Lazy
    public HttpsConfigService(EvoServerService evoServerService, ConfigurationService configurationService) {
        this.evoServerService = evoServerService;
        this.configurationService = configurationService;
    }


    /**
     * Throws while an update or its restart is still running, so callers never see the files in a
     * half-deployed state.
     */
    public synchronized HttpsConfigDto getHttpsConfig() {
        if (UPDATE_IN_PROGRESS) {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_UPDATE_IN_PROGRESS);
        }
        HttpsConfigDto httpsConfigDto = new HttpsConfigDto();
        httpsConfigDto.setHttpsConfigFailed(HTTPS_CONFIG_FAILED);
        httpsConfigDto.setHttpsOn(isHttpsOn());
        httpsConfigDto.setUsingProvidedCert(isUsingProvidedCert());
        return httpsConfigDto;
    }

    /**
     * Returns the fresh config when nothing needed deploying. It returns null when a restart was
     * scheduled, because the final state is known only after the background thread finishes.
     */
    public synchronized HttpsConfigDto updateHttpsConfig(HttpsConfigDto httpsConfigDto) {
        HttpsConfigDto configToReturn = null;
        HttpsConfigDto currentHttpsConfigDto = getHttpsConfig();
        // Runs before any file changes, so a rejected request leaves the disk untouched.
        validateUpdate(httpsConfigDto, currentHttpsConfigDto);
        if (UPDATE_IN_PROGRESS) {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_UPDATE_IN_PROGRESS);
        }
        try {
            // Set before the backup so that reads arriving during the update are rejected.
            UPDATE_IN_PROGRESS = true;
            backupConfiguration();
            boolean restartNeeded = false;
            // An uploaded key takes priority over the provided-cert path and forces HTTPS on,
            // whatever httpsOn the caller sent.
            if (!StringUtils.isNullOrBlank(httpsConfigDto.getPrivateKeyFileBytes())) {
                // A private key is being uploaded, so put the cert in place and turn on Https
                httpsConfigDto.setHttpsOn(true);
                deployCertFiles(httpsConfigDto);
                restartNeeded = true;
            } else if ((Boolean.TRUE.equals(httpsConfigDto.getHttpsOn()) && !isCertDeployed())
                    || (httpsConfigDto.getUsingProvidedCert() && !currentHttpsConfigDto.getUsingProvidedCert())) {
                // No custom private key, but Https is being turned on. Implicitly use the provided cert.
                // This also covers the case where the provided cert is being enabled.
                httpsConfigDto.setHttpsOn(true);
                deployProvidedCertFiles();
                restartNeeded = true;
            }

            // A null httpsOn leaves the conf file alone. The template is swapped only when the
            // requested value differs from the current one; for example, currently off and
            // requested on deploys the "on" template and restarts.
            if (httpsConfigDto.getHttpsOn() != null) {
                if (httpsConfigDto.getHttpsOn() && !currentHttpsConfigDto.getHttpsOn()) {
                    deployHttpsConfFile(HTTPD_SSL_ON_CONF_PATH);
                    restartNeeded = true;
                } else if (!httpsConfigDto.getHttpsOn() && currentHttpsConfigDto.getHttpsOn()) {
                    deployHttpsConfFile(HTTPD_SSL_OFF_CONF_PATH);
                    restartNeeded = true;
                }
            }

            // The restart runs asynchronously. UPDATE_IN_PROGRESS stays true here and is cleared
            // by the restart thread.
            if (restartNeeded) {
                restartWebServer();
            } else {
                // Nothing was deployed, so no restart is needed
                deleteBackupConfiguration();
                UPDATE_IN_PROGRESS = false;
                // since no restart is necessary, the current config can be returned here
                configToReturn = getHttpsConfig();
            }
        } catch (Exception e) {
            // Clears the flag for any failure before the restart is scheduled, so later calls are
            // not blocked forever, and then rethrows.
            UPDATE_IN_PROGRESS = false;
            throw e;
        }

        try {
            // Errors from the multi-server update are only logged, so they do not fail a change
            // that has already been applied to disk.
            if (configurationService.getMultiServerEnabled().isMultiServerEnabled()) {
                evoServerService.initializeLocalhostServer(httpsConfigDto.getHttpsOn());
            }
        } catch (Exception e) {
            EvoLogger.warning(e.getMessage());
        }

        return configToReturn;
    }

    /**
     * Returns at once. The thread restarts the server and, on failure, restores the backed-up
     * folders and restarts again. UPDATE_IN_PROGRESS is cleared in every case.
     */
    private void restartWebServer() {
        new Thread(() -> {
            RestartWebServerThread restartWebServerThread = new RestartWebServerThread();
            try {
                restartWebServerThread.restartWebServer();
                HTTPS_CONFIG_FAILED = false;
                deleteBackupConfiguration();
            } catch (Exception e) {
                EvoLogger.warning("Failed to restart the web server.  Rolling back changes and restarting.", e);
                // Set before the rollback, so the failure is still reported even if the rollback
                // restart succeeds.
                HTTPS_CONFIG_FAILED = true;
                try {
                    // If anything fails, restore config and cert files to their previous state, and restart
                    restoreConfiguration();
                    restartWebServerThread.restartWebServer();
                    deleteBackupConfiguration();
                } catch (Exception innerException) {
                    EvoLogger.severe("Failed to roll back changes and restart the web server.", innerException);
                }
            } finally {
                // Runs even when the rollback itself fails, so the service does not stay locked.
                UPDATE_IN_PROGRESS = false;
            }
        }).start();
    }

    /**
     * Uploading any certificate part needs both the key and the public cert; the intermediate is
     * optional. An upload also cannot be combined with turning HTTPS off or choosing the provided
     * cert. For example, a key plus an intermediate but no public cert is rejected as missing.
     * Moving away from the provided cert requires a key upload.
     */
    private void validateUpdate(HttpsConfigDto newHttpsConfigDto, HttpsConfigDto oldHttpsConfigDto) {
        boolean privateKeyIsSet = !StringUtils.isNullOrBlank(newHttpsConfigDto.getPrivateKeyFileBytes());
        boolean publicCertIsSet = !StringUtils.isNullOrBlank(newHttpsConfigDto.getPublicCertFileBytes());
        boolean intermediateCertIsSet = !StringUtils.isNullOrBlank(newHttpsConfigDto.getIntermediateCertFileBytes());

        if (privateKeyIsSet || publicCertIsSet || intermediateCertIsSet) {
            if (!privateKeyIsSet || !publicCertIsSet) {
                throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_MISSING_CERT);
            } else if (Boolean.FALSE.equals(newHttpsConfigDto.getHttpsOn())) {
                throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_CANNOT_DISABLE_HTTPS);
            } else if (Boolean.TRUE.equals(newHttpsConfigDto.getUsingProvidedCert())) {
                throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_CANNOT_ENABLE_PROVIDED_CERT);
            }
        }

        if (!newHttpsConfigDto.getUsingProvidedCert() && oldHttpsConfigDto.getUsingProvidedCert() && !privateKeyIsSet) {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_MISSING_CERT);
        }
    }

    private boolean isHttpsOn() {
        String line;
        // Any read error, including a missing conf file, is logged and counts as HTTPS off.
        try(BufferedReader reader = new BufferedReader(new FileReader(HTTPD_SSL_CONF_PATH))) {
            while ((line = reader.readLine()) != null) {
                if (line.contains(SEARCH_SSL_PROTOCOL)) {
                    return true;
                }
            }
        } catch (IOException e) {
            EvoLogger.warning(e.getMessage());
        }
        return false;
    }

    /**
     * With no deployed key the result is true. Otherwise it is a byte comparison of the deployed
     * and provided key files; the certificates themselves are not compared.
     */
    private boolean isUsingProvidedCert() {
        boolean isUsingProvidedCert = true;
        if (isCertDeployed()) {
            File deployedPrivateKeyFile = new File(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            File providedPrivateKeyFile = new File(PROVIDED_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            try {
                isUsingProvidedCert = FileUtils.contentEquals(deployedPrivateKeyFile, providedPrivateKeyFile);
            } catch (IOException e) {
                throw new RuntimeException("Error comparing cert files.", e);
            }
        }
        return isUsingProvidedCert;
    }

    /**
     * Only the key file's presence is checked, not the certificate files.
     */
    private boolean isCertDeployed() {
        return new File(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME).exists();
    }

    /**
     * Overwrites the key, public cert and intermediate cert in that order. A failure at any copy
     * stops the method and leaves the earlier copies in place.
     */
    private void deployProvidedCertFiles() {
        try {
            Path fromFile = Paths.get(PROVIDED_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            Path toFile = Paths.get(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);

            fromFile = Paths.get(PROVIDED_CERT_PATH + "/" + PUBLIC_CERT_FILE_NAME);
            toFile = Paths.get(WEB_SERVER_CERT_PATH + "/" + PUBLIC_CERT_FILE_NAME);
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);

            fromFile = Paths.get(PROVIDED_CERT_PATH + "/" + INTERMEDIATE_CERT_FILE_NAME);
            toFile = Paths.get(WEB_SERVER_CERT_PATH + "/" + INTERMEDIATE_CERT_FILE_NAME);
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Error deploying provided cert files.", e);
        }
    }

    private void deployCertFiles(HttpsConfigDto httpsConfigDto) {
        try {
            File privateKeyFile = new File(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            // Base64 is decoded here, so the DTO carries file contents as text rather than as
            // paths.
            byte[] privateKeyBytes = Base64.decodeBase64(httpsConfigDto.getPrivateKeyFileBytes());
            FileUtils.writeByteArrayToFile(privateKeyFile, privateKeyBytes);

            File publicCertFile = new File(WEB_SERVER_CERT_PATH + "/" + PUBLIC_CERT_FILE_NAME);
            byte[] publicCertBytes = Base64.decodeBase64(httpsConfigDto.getPublicCertFileBytes());
            FileUtils.writeByteArrayToFile(publicCertFile, publicCertBytes);

            File intermediateCertFile = new File(WEB_SERVER_CERT_PATH + "/" + INTERMEDIATE_CERT_FILE_NAME);
            byte[] intermediateCertBytes;
            if (StringUtils.isNullOrBlank(httpsConfigDto.getIntermediateCertFileBytes())) {
                // With no intermediate uploaded, the public cert's bytes are written as the
                // intermediate file, so all three files always exist afterwards.
                intermediateCertBytes = publicCertBytes;
            } else {
                intermediateCertBytes = Base64.decodeBase64(httpsConfigDto.getIntermediateCertFileBytes());
            }
            FileUtils.writeByteArrayToFile(intermediateCertFile, intermediateCertBytes);
        } catch (IOException e) {
            throw new RuntimeException("Error deploying custom cert files.", e);
        }
    }

    private void deployHttpsConfFile(String fromPath) {
        Path fromFile = Paths.get(fromPath);
        Path toFile = Paths.get(HTTPD_SSL_CONF_PATH);
        try {
            // REPLACE_EXISTING lets the template overwrite the active conf file in place.
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Error deploying HTTPS conf file.", e);
        }
    }

    private void backupConfiguration() {
        // Old backups are removed first, so the copy does not merge stale files into the new
        // snapshot.
        deleteBackupConfiguration();
        try {
            FileUtils.copyDirectory(new File(WEB_SERVER_CERT_PATH), new File(WEB_SERVER_CERT_BACKUP_PATH));
            FileUtils.copyDirectory(new File(WEB_SERVER_CONF_PATH), new File(WEB_SERVER_CONF_BACKUP_PATH));
        } catch (IOException e) {
            throw new RuntimeException("Error backing up conf and cert folders.", e);
        }
    }

    /**
     * Failures are only logged, because this runs after an update has already succeeded or been
     * rolled back.
     */
    private void deleteBackupConfiguration() {
        try {
            FileUtils.deleteDirectory(new File(WEB_SERVER_CERT_BACKUP_PATH));
            FileUtils.deleteDirectory(new File(WEB_SERVER_CONF_BACKUP_PATH));
        } catch (IOException e) {
            EvoLogger.warning("Error deleting conf and cert backup folders.", e);
        }
    }

    /**
     * Deletes the live folders before copying, so files added during the update do not survive the
     * restore.
     */
    private void restoreConfiguration() {
        try {
            FileUtils.deleteDirectory(new File(WEB_SERVER_CERT_PATH));
            FileUtils.deleteDirectory(new File(WEB_SERVER_CONF_PATH));
        } catch (IOException e) {
            throw new RuntimeException("Error deleting conf and cert folders.", e);
        }
        try {
            FileUtils.copyDirectory(new File(WEB_SERVER_CERT_BACKUP_PATH), new File(WEB_SERVER_CERT_PATH));
            FileUtils.copyDirectory(new File(WEB_SERVER_CONF_BACKUP_PATH), new File(WEB_SERVER_CONF_PATH));
        } catch (IOException e) {
            throw new RuntimeException("Error restoring conf and cert folders from backup.", e);
        }
    }
}
