/*
 * Reads and writes the stored system configuration through HibernateConfigurationDao, keeping a
 * static cached copy that getConfiguration fills and that invalidateCache clears after each write.
 * Every change goes through updateConfiguration, which validates the DTO, compares it with the
 * stored entity inside one transaction to decide whether the scheduler and job manager must start,
 * stop or restart, and acts on those decisions only after the commit. The narrower setters for
 * audit log, multi-server and Niagara memory all fetch a copy with getConfiguration, change one
 * field and pass it back to updateConfiguration. The Niagara heap size is also written as an -Xmx
 * value into two nre.properties files, which syncMaxMemoryForNiagara and updateMaxMemoryForNiagara
 * keep in line with the database.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.admin.data.HibernateConfigurationDao;
import com.fendenex.environet.evo.admin.data.entity.ConfigurationEntity;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.MemoryConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.MultiServerStatusDTO;
import com.fendenex.environet.evo.admin.jaxrs.dto.ServerAuditLogStatusDTO;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.multiserver.jaxrs.svc.EvoServerService;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;
import com.fendenex.environet.evo.security.EnvironetLoginModule;
import com.fendenex.environet.evo.system.jaxrs.dto.HttpsConfigDto;
import com.fendenex.environet.evo.system.svc.HttpsConfigService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginException;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ConfigurationService {

    private final HibernateConfigurationDao hibernateConfigurationDao;
    @Lazy
    private final JobManagerInitializer jobManagerInitializer;
    @Lazy
    private final SchedulerInitializer schedulerInitializer;
    @Lazy
    private final StationService stationService;
    private final EvoServerService evoServerService;
    private final HttpsConfigService httpsConfigService;

    /**
     * Static, so the cache is shared by every instance of this service; it holds a
     * copy, never the DTO handed back to callers.
     */
    private static com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto cachedConfigurationDto = null;

    /**
     * Serves from the cache when it can, otherwise loads the entity in its own transaction,
     * converts it and caches a copy; returns null when no configuration row exists.
     */
    public synchronized com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto getConfiguration() {

        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto cachedConfiguration = getCachedConfiguration();
        // A cached entry whose password is null counts as a miss and is reloaded; a hit returns a
        // copy so callers can modify the result without touching the cache.
        if (cachedConfiguration != null && cachedConfiguration.getNiagaraAdminPassword() != null) {
            return cachedConfiguration.copy();
        }

        EntityManager em = null;
        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto = null;

        try {
            em = HibernateTransactionManager.startTransaction();
            ConfigurationEntity configurationEntity = hibernateConfigurationDao.get(em);
            // With no entity the DTO stays null, and null is both cached and returned.
            if (configurationEntity != null) {
                configurationDto = convertToDto(configurationEntity);
            }
            HibernateTransactionManager.commitTransaction(em);
        } catch (Exception t) {
            // The exception is rethrown after rollback, so the cache is left as it was.
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        // The cache gets its own copy, so the object returned below belongs to the caller alone.
        setCachedConfiguration(configurationDto);

        return configurationDto;
    }

    /**
     * Rejects a null DTO or a bad system name, then copies the DTO onto the stored entity and
     * writes it in one transaction, clears the cache, starts, stops or restarts the scheduler and
     * job manager as needed, and returns a fresh read.
     */
    public com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto updateConfiguration(com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto) {

        EntityManager em = null;

        if (configurationDto == null) {
            throw new InvalidParameterException(MessageKeys.CONFIGURATION_NULL_DEFINITION);
        }

        if (systemNameContainsForbiddenCharacters(configurationDto.getSystemName())) {
            throw new InvalidParameterException(MessageKeys.INVALID_SYSTEM_NAME);
        }

        boolean startScheduler = false;
        boolean stopScheduler = false;
        boolean restartScheduler = false;
        boolean startJobManager = false;
        boolean stopJobManager = false;
        boolean restartJobManager = false;

        try {
            em = HibernateTransactionManager.startTransaction();
            // The same entity is both the baseline for the comparisons below and the object
            // written back, so the comparisons must run before convertToExistingEntity changes it.
            ConfigurationEntity configurationEntity = hibernateConfigurationDao.get(em);

            // Start when the scheduler is being switched on, or stays on with a new thread count
            // (for example 4 to 8); stop when it is being switched off.
            if (configurationDto.isSchedulerEnabled()) {
                if (!configurationEntity.isSchedulerEnabled()
                        || configurationDto.getSchedulerThreadCount() != configurationEntity.getSchedulerThreadCount()) {
                    startScheduler = true;
                }
            } else {
                if (configurationEntity.isSchedulerEnabled()) {
                    stopScheduler = true;
                }
            }

            // Any change of shutdown timeout or thread count (for example a timeout of 30 to 60)
            // asks for a restart, whether or not the enabled flag changed.
            if (configurationDto.getSchedulerShutdownTimeout() != configurationEntity.getSchedulerShutdownTimeout()
                    || configurationDto.getSchedulerThreadCount() != configurationEntity.getSchedulerThreadCount()) {
                restartScheduler = true;
            }

            // Only a change of the enabled flag starts or stops the job manager; switching it on
            // sets start, switching it off sets stop.
            if (configurationDto.isJobManagerEnabled() != configurationEntity.isJobManagerEnabled()) {
                if (configurationDto.isJobManagerEnabled()) {
                    startJobManager = true;
                } else {
                    stopJobManager = true;
                }
            }

            if (configurationDto.getJobManagerShutdownTimeout() != configurationEntity.getJobManagerShutdownTimeout()
                    || configurationDto.getJobManagerThreadCount() != configurationEntity.getJobManagerThreadCount()) {
                restartJobManager = true;
            }

            convertToExistingEntity(configurationDto, configurationEntity);
            hibernateConfigurationDao.update(configurationEntity, em);

            HibernateTransactionManager.commitTransaction(em);
        } catch (Exception t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        // Clearing after the try block means a failed update leaves the cache alone, and the
        // getConfiguration call at the end reads the committed row.
        invalidateCache();

        // Start takes precedence over restart: a thread count change on an enabled scheduler sets
        // both flags, but only initialize runs. Stop runs only if the scheduler is currently
        // started.
        if (startScheduler) {
            schedulerInitializer.initialize();
        } else if (stopScheduler && Scheduler.getInstance().isStarted()) {
            Scheduler.getInstance().shutdown();
        } else if (restartScheduler) {
            Scheduler.getInstance().shutdown();
            schedulerInitializer.initialize();
        }

        // Same precedence as the scheduler: start, then stop, then restart, and at most one of
        // them runs.
        if (startJobManager) {
            jobManagerInitializer.initialize();
        } else if (stopJobManager) {
            JobManager.getInstance().shutdown();
        } else if (restartJobManager) {
            JobManager.getInstance().shutdown();
            jobManagerInitializer.initialize();
        }

        // The cache was just cleared, so this reloads from the database.
        return getConfiguration();
    }

    public com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto updateConfigurationAndSaveStation(com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto) {

        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto config = getConfiguration();
        // Decided before updating, because the update may set the password and make
        // adminPasswordSet true.
        boolean initialSetup = config == null || !config.isAdminPasswordSet();
        config = updateConfiguration(configurationDto);

        // Only after first-time setup does the station get saved, under a fresh admin login.
        if (!initialSetup) {

            // At this point, the password has been updated.
            // Invalidate any cached login and login again as admin.
            EvoContext.resetUserPrincipal();
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            try {
                environetLoginModule.loginAsAdmin();
                stationService.saveStation();
            } catch (LoginException e) {
                // A failed admin login is wrapped unchecked, so the station is not saved, though
                // the configuration update has already committed.
                throw new RuntimeException(e);
            }
        }
        return config;
    }

    /**
     * Only the Niagara value from the input is compared and applied; the Tomcat value in the
     * result comes from the stored configuration.
     */
    public MemoryConfigurationDto updateMemoryConfiguration(MemoryConfigurationDto memoryConfiguration) {

        // The eligibility check is left to MemoryConfigurationUtils; the number is passed only as
        // an argument to the error message.
        if (!MemoryConfigurationUtils.maxSizesEligible(memoryConfiguration)) {
            throw new InvalidParameterException(MessageKeys.MAX_MEMORY_ALLOCATION_TOO_HIGH,
                    new Object[]{85});
        }

        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configuration = getConfiguration();

        boolean updated = false;

        if (configuration.getNiagaraMaxAllocatedMemory() != memoryConfiguration.getNiagaraMaxAllocatedMemory()) {
            // Writes the new heap size to both nre.properties files and throws if it is 4096 or
            // less, in which case the database is left unchanged.
            updateMaxMemoryForNiagara(memoryConfiguration.getNiagaraMaxAllocatedMemory());
            configuration.setNiagaraMaxAllocatedMemory(memoryConfiguration.getNiagaraMaxAllocatedMemory());
            updated = true;
        }

        if (updated) {
            // configuration came from getConfiguration, which returns a mutable copy; its setter
            // is called before updating.
            configuration = updateConfiguration(configuration);

            stationService.saveStation();
        }

        return new MemoryConfigurationDto(
                configuration.getTomcatMaxAllocatedMemory(),
                configuration.getNiagaraMaxAllocatedMemory()
        );
    }

    /**
     * Clears only the Niagara password on the given DTO and ignores null. A DTO cleared this way
     * can be passed back to updateConfiguration without wiping the stored password, because
     * convertToExistingEntity skips a null password.
     */
    public static void hideConfigurationPasswords(com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto) {
        if (configurationDto != null) {
            configurationDto.setNiagaraAdminPassword(null);
        }
    }

    public synchronized void invalidateCache() {
        cachedConfigurationDto = null;
    }

    private synchronized void setCachedConfiguration(com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto) {
        cachedConfigurationDto = configurationDto == null ? null : configurationDto.copy();
    }

    private com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto getCachedConfiguration() {
        return cachedConfigurationDto;
    }

    /**
     * Copies every column, including the stored password, which is what lets the cache check in
     * getConfiguration count this DTO as a hit.
     */
    private com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto convertToDto(ConfigurationEntity configurationEntity) {

        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto =
                new com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto();

        configurationDto.setSystemName(configurationEntity.getSystemName());
        configurationDto.setUnitConversion(configurationEntity.getUnitConversion());
        configurationDto.setAdminPasswordSet(configurationEntity.isAdminPasswordSet());
        configurationDto.setSchedulerEnabled(configurationEntity.isSchedulerEnabled());
        configurationDto.setSchedulerThreadCount(configurationEntity.getSchedulerThreadCount());
        configurationDto.setSchedulerShutdownTimeout(configurationEntity.getSchedulerShutdownTimeout());
        configurationDto.setNiagaraServersRetrieve(configurationEntity.getNiagaraServersRetrieve());
        configurationDto.setNiagaraServersUpdate(configurationEntity.getNiagaraServersUpdate());
        configurationDto.setNiagaraAdminUserName(configurationEntity.getNiagaraAdminUserName());
        configurationDto.setNiagaraAdminPassword(configurationEntity.getNiagaraAdminPassword());
        configurationDto.setJobManagerEnabled(configurationEntity.isJobManagerEnabled());
        configurationDto.setJobManagerThreadCount(configurationEntity.getJobManagerThreadCount());
        configurationDto.setJobManagerShutdownTimeout(configurationEntity.getJobManagerShutdownTimeout());
        configurationDto.setTomcatMaxAllocatedMemory(configurationEntity.getTomcatMaxAllocatedMemory());
        configurationDto.setNiagaraMaxAllocatedMemory(configurationEntity.getNiagaraMaxAllocatedMemory());
        configurationDto.setServerAuditLogEnabled(configurationEntity.isServerAuditLogEnabled());
        configurationDto.setMultiServerEnabled(configurationEntity.isMultiServerEnabled());

        return configurationDto;
    }

    /**
     * adminPasswordSet is never read from the DTO; it only becomes true when a new password
     * arrives, and nothing here resets it to false.
     */
    private void convertToExistingEntity(com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto configurationDto, ConfigurationEntity configurationEntity) {

        configurationEntity.setSystemName(configurationDto.getSystemName());
        configurationEntity.setUnitConversion(configurationDto.getUnitConversion());
        configurationEntity.setSchedulerEnabled(configurationDto.isSchedulerEnabled());
        configurationEntity.setSchedulerThreadCount(configurationDto.getSchedulerThreadCount());
        configurationEntity.setSchedulerShutdownTimeout(configurationDto.getSchedulerShutdownTimeout());
        configurationEntity.setNiagaraServersRetrieve(configurationDto.getNiagaraServersRetrieve());
        configurationEntity.setNiagaraServersUpdate(configurationDto.getNiagaraServersUpdate());
        configurationEntity.setNiagaraAdminUserName(configurationDto.getNiagaraAdminUserName());
        configurationEntity.setTomcatMaxAllocatedMemory(configurationDto.getTomcatMaxAllocatedMemory());
        configurationEntity.setNiagaraMaxAllocatedMemory(configurationDto.getNiagaraMaxAllocatedMemory());
        configurationEntity.setServerAuditLogEnabled(configurationDto.isServerAuditLogEnabled());
        configurationEntity.setMultiServerEnabled(configurationDto.isMultiServerEnabled());

        // A null password means the stored one is kept; for example a DTO with its password
        // cleared by hideConfigurationPasswords changes every other field but leaves the password
        // alone.
        if (configurationDto.getNiagaraAdminPassword() != null) {
            configurationEntity.setNiagaraAdminPassword(configurationDto.getNiagaraAdminPassword());
            configurationEntity.setAdminPasswordSet(true);
        }

        configurationEntity.setJobManagerEnabled(configurationDto.isJobManagerEnabled());
        configurationEntity.setJobManagerThreadCount(configurationDto.getJobManagerThreadCount());
        configurationEntity.setJobManagerShutdownTimeout(configurationDto.getJobManagerShutdownTimeout());
    }

    private static final String DEFAULT_NRE_PATH = "../../niagara/defaults/nre.properties";
    private static final String DAEMON_NRE_PATH = "../../niagara/daemonhome/etc/nre.properties";
    private static final String NRE_VMAX_MARK = "-Xmx";

    /**
     * Makes the database follow the -Xmx value in the defaults file, copying it to the daemon file
     * when they differ, and returns the resulting value as text.
     */
    public String syncMaxMemoryForNiagara() {
        // Read value from /defaults/nre.properties
        String nre_max_fileValue = FileStore.readValueFromFile(DEFAULT_NRE_PATH, NRE_VMAX_MARK);
        // Drops the last character, the unit letter, before parsing: "8192M" becomes 8192.
        String stringMaxValue = nre_max_fileValue.substring(0, nre_max_fileValue.length() - 1);
        int maxValue = Integer.parseInt(stringMaxValue);
        // Clears the cache first so the comparison uses the value now stored in the database.
        invalidateCache();
        ConfigurationDto configuration = getConfiguration();

        //if differ, set new in db from defaults / update /daemonhome
        if (configuration.getNiagaraMaxAllocatedMemory() != maxValue) {
            // The database is updated in its own transaction before the daemon file is rewritten
            // with the unchanged text, for example "8192M".
            HibernateTransactionManager.execute(em -> hibernateConfigurationDao.updateNiagaraMaxMemory(maxValue, em));
            FileStore.replaceInFile(DAEMON_NRE_PATH, NRE_VMAX_MARK, nre_max_fileValue);
            invalidateCache();
            return nre_max_fileValue;
        }
        // When nothing changed the result has no unit letter ("8192"), unlike the "8192M" returned
        // after a change.
        return "" + configuration.getNiagaraMaxAllocatedMemory();
    }

    /**
     * Values must exceed 4096: 6144 writes "6144M" to both files, while 4096 throws before either
     * file is touched.
     */
    private void updateMaxMemoryForNiagara(int maxVmSize) {
        if (maxVmSize > 4096) {
            String replacementString = maxVmSize + "M";
            FileStore.replaceInFile(DEFAULT_NRE_PATH, NRE_VMAX_MARK, replacementString);
            FileStore.replaceInFile(DAEMON_NRE_PATH, NRE_VMAX_MARK, replacementString);
        } else {
            throw new InvalidParameterException(MessageKeys.MAX_MEMORY_ALLOCATION_TOO_LOW);
        }
    }

    private void updateMaxMemoryForTomcat(int maxVMSize, String driveLetter) {

        String servicePath = driveLetter + ":\\Environet\\app\\bin\\environet-service.exe";
        Path path = Paths.get(servicePath);
        if (Files.exists(path)) {
            String tomcatInc = servicePath + " //US//\"Environet Service\" --JvmMx " + maxVMSize;
            ProcessBuilder builder = new ProcessBuilder();
            builder.command("cmd.exe", String.format("/c " + "/min set __COMPAT_LAYER=RUNASINVOKER && %s", tomcatInc));
            int exitCode = -1;
            try {
                Process process = builder.start();
                boolean processCompleted = process.waitFor(10, TimeUnit.SECONDS);
                if (processCompleted){
                    exitCode = process.exitValue();
                }
            } catch (IOException | InterruptedException e) {
                throw new InvalidParameterException(MessageKeys.GENERAL_UNKNOWN_ERROR);
            }
            if (exitCode != 0){
                throw new InvalidParameterException(MessageKeys.UNABLE_TO_SETUP_ENVIRONET_SERVICE, new Object[]{tomcatInc});
            }
        } else {
            throw new InvalidParameterException(MessageKeys.FILE_LOCATION_DOES_NOT_EXIST, new Object[]{servicePath});
        }
    }

    public ServerAuditLogStatusDTO getServerAuditLogEnabled() {
        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto conf = getConfiguration();
        return new ServerAuditLogStatusDTO(conf.isServerAuditLogEnabled());
    }

    /**
     * Follows the read-copy, set and updateConfiguration pattern, so the returned status reflects
     * the freshly reloaded configuration.
     */
    public ServerAuditLogStatusDTO setServerAuditLogEnabled(ServerAuditLogStatusDTO serverAuditLogStatus) {

        com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto conf = getConfiguration();

        conf.setServerAuditLogEnabled(serverAuditLogStatus.isServerAuditLogEnabled());

        conf = updateConfiguration(conf);

        return new ServerAuditLogStatusDTO(conf.isServerAuditLogEnabled());
    }

    public MultiServerStatusDTO getMultiServerEnabled() {
        ConfigurationDto conf = getConfiguration();
        return new MultiServerStatusDTO(conf.isMultiServerEnabled());
    }

    public MultiServerStatusDTO setMultiServer(MultiServerStatusDTO multiServerStatus) {

        ConfigurationDto conf = getConfiguration();

        conf.setMultiServerEnabled(multiServerStatus.isMultiServerEnabled());

        conf = updateConfiguration(conf);

        // The localhost server is set up only when multi-server is being enabled. A failure is
        // logged as a warning rather than thrown, so the saved setting stands.
        if (multiServerStatus.isMultiServerEnabled()) {
            HttpsConfigDto httpsConfigDto = httpsConfigService.getHttpsConfig();
            try {
                evoServerService.initializeLocalhostServer(httpsConfigDto.getHttpsOn());
            } catch (Exception e) {
                EvoLogger.warning("Unable to initialize the localhost server", e);
            }
        }

        return new MultiServerStatusDTO(conf.isMultiServerEnabled());
    }

    private static boolean systemNameContainsForbiddenCharacters(String systemName) {
        // Matches any name with at least one character outside letters, digits, ampersand,
        // apostrophe, space, underscore and hyphen: "Plant #2" is rejected for the '#', while
        // "Main_Plant-2" and an empty name pass.
        String regex = ".*[^a-zA-Z0-9&' _-].*";

        return systemName.matches(regex);
    }
}
