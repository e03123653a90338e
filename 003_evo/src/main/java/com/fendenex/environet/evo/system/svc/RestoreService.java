/*
 * Restores a whole system from a backup zip. The archive is unpacked into a temporary directory,
 * and user sessions and background services are stopped. The Niagara station directory, the file
 * store and the MariaDB database are then replaced from the unpacked copy, schema migrations and
 * Java updates are reapplied, and everything is started again. A static volatile flag blocks
 * concurrent restores and is read elsewhere to report restore state. On failure the method tries
 * to bring the station and services back up instead of rethrowing, and the temporary directory is
 * deleted in every case.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.UpdateServiceListener;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.svc.UpdateService;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.user.svc.UserService;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.flywaydb.core.Flyway;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class RestoreService {

    private final ConfigurationService configurationService;
    private final JobBatchService jobBatchService;
    private final JobManagerInitializer jobManagerInitializer;
    private final NiagaraClient niagaraClient;
    private final SchedulerInitializer schedulerInitializer;
    private final StationService stationService;
    private final UserService userService;
    private final UpdateService updateService;
    private final MaintenanceService maintenanceService;

    /**
     * Public so other services can report a restore in progress. It is set under the class lock in
     * restore and cleared in its finally block.
     */
    public static volatile boolean IS_RESTORE_IN_PROGRESS = false;
    /**
     * Number of 5-second lock checks before giving up, so the station directory is polled for at
     * most 120 × 5 s = 10 minutes.
     */
    private static final int FILE_LOCK_RETRIES = 120;
    /**
     * Relative to the process working directory. The zip is extracted here, and dump.sql must sit
     * at the top level of this directory.
     */
    private static final String UNZIPPED_TEMP_DIR = "../../temp";
    private static final String BACKUP_DB_DUMP_PATH = UNZIPPED_TEMP_DIR + File.separator + "dump.sql";
    private static final String MARIADB_EXE_PATH = "../../db/bin/mariadb.exe";



    public void restore(ServletContext servletContext, BackupDto backupDto) {

        // Locking on the class makes the check and the set one atomic step across all instances,
        // so a second caller is rejected while the flag is set. That throw happens before the try,
        // so the rejected call never reaches the finally block that would clear the running
        // restore's flag.
        synchronized (RestoreService.class) {
            if (IS_RESTORE_IN_PROGRESS) {
                throw new InvalidParameterException(MessageKeys.RESTORE_ALREADY_IN_PROGRESS);
            }
            IS_RESTORE_IN_PROGRESS = true;
        }

        EvoLogger.info("### Starting System Restore ###");
        String stationName = null;

        try {
            // Validation errors are thrown inside the try, so they end in the catch block below.
            // That block logs them and restarts services; it does not pass them to the caller.
            if (backupDto == null || StringUtils.isNullOrBlank(backupDto.getFilePath())) {
                throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
            }
            File backupFile = new File(backupDto.getFilePath());
            if (!backupFile.exists()) {
                throw new InvalidParameterException(MessageKeys.BACKUP_ZIP_NOT_FOUND);
            }
            stationName = stationService.getStationName();
            // Holding this object's monitor is required for the wait(5000) calls below, which
            // otherwise throw IllegalMonitorStateException. Each wait releases the monitor and
            // pauses for up to five seconds.
            synchronized (this) {
                IS_RESTORE_IN_PROGRESS = true;

                // make sure we have proper unzipped backup first
                EvoLogger.info("# 1/12 Unzipping backup file");
                // Unpacking and validating first means a bad archive is rejected before any
                // session, service or station is touched.
                unzipBackupFile(backupDto.getFilePath(), stationName);

                EvoLogger.info("# 2/12 Invalidating user sessions");
                userService.invalidateAllUserSessions(servletContext);

                EvoLogger.info("# 3/12 Stopping Services");
                stopServices();

                EvoLogger.info("# 4/12 Stopping Niagara");
                stationService.stopStation(true);
                // Blocks until the station directory can be renamed onto itself, so the deletion
                // that follows does not run against files the stopped station still holds.
                checkStationFileLock(stationName);

                EvoLogger.info("# 5/12 Deleting Niagara station");
                removeStation(stationName);

                EvoLogger.info("# 6/12 Restoring Niagara station");
                restoreStation(stationName);

                EvoLogger.info("# 7/12 Restoring File Store");
                restoreFileStore();

                EvoLogger.info("# 8/12 Restoring database");
                ComboPooledDataSource dbContext = JdbcService.getDbContext();
                // Reuses the connection pool's credentials for the command-line client.
                restoreDatabase(dbContext.getUser(), dbContext.getPassword());

                EvoLogger.info("# 9/12 Reapplying database updates");
                Flyway flyway = Flyway.configure().dataSource(dbContext).load();
                // Repair realigns the restored schema history table, removing failed entries and
                // updating checksums. Migrate can then apply any migrations newer than the backup;
                // the logged number is how many ran.
                flyway.repair();
                int migrations = flyway.migrate().migrationsExecuted;
                EvoLogger.info(migrations + " database migrations applied");

                EvoLogger.info("Set max memory for Niagara to : " + configurationService.syncMaxMemoryForNiagara());

                EvoLogger.info("# 10/12 Starting Niagara");
                stationService.startStation(stationName);
                wait(5000); //TODO - Wait for Niagara connection?

                EvoLogger.info("# 10'/12 ..and starting Hazelcast Client");
                ImdgClientManager.getInstance().startup();
                wait(5000); //TODO - Wait state?

                EvoLogger.info("# 11/12 Reapplying java updates");
                updateService.performUpdates(UpdateServiceListener.CURRENT_VERSION);

                EvoLogger.info("... cleanup jobs");
                cleanupBackupJob();

                // Maintenance cleanup runs only if Niagara answers within 5000 ms. A null result
                // is logged as "No" expired events.
                if (niagaraClient.isRunning(5 * 1000)) {
                    BatchResultDto endedEvents = maintenanceService.cleanupMaintenanceEvents();
                    EvoLogger.info(((endedEvents == null)?("No"):(Integer.valueOf(endedEvents.getNumberMatched()))) + " expired events ended");
                }
                wait(5000);

                EvoLogger.info("# 12/12 Starting Services");
                startServices();
            }

            EvoLogger.info("### System Restore >>> Completed!");

        } catch (Exception e) {
            // Recovery path: the station is restarted if it does not answer within five seconds,
            // then services are restarted. Failures here are only logged, and the original
            // exception is logged last and not rethrown.
            if (!niagaraClient.isRunning(5 * 1000)) {
                try {
                    stationService.startStation(stationName);
                } catch (InterruptedException | IOException e1) {
                    EvoLogger.severe("Unable to restart the station!");
                }
            }

            try {
                EvoLogger.info("# 12'/12 Starting Services");
                startServices();
            } catch (Exception e2) {
                EvoLogger.severe("Unable to start services!");
            }
            EvoLogger.severe("### System Restore >>> Failed: " + e);
        }
        finally {
            // Runs on success and failure alike, so the flag is cleared and the unpacked temp
            // directory is removed however the restore ended.
            IS_RESTORE_IN_PROGRESS = false;
            FileUtils.deleteQuietly(new File(UNZIPPED_TEMP_DIR));
        }
    }


    /**
     * Both a directory named after the current station and dump.sql must exist in the unpacked
     * tree, or the backup is rejected as invalid. For example, a backup whose station folder has a
     * different name fails here.
     */
    private void unzipBackupFile(String filePath, String stationName) {
        try {
            extract(filePath, UNZIPPED_TEMP_DIR);
        } catch (IOException e) {
            throw new RuntimeException("Error unzipping backup file.", e);
        }

        if(!Files.exists(Paths.get(UNZIPPED_TEMP_DIR, stationName))) {
            throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
        }

        if(!Files.exists(Paths.get(BACKUP_DB_DUMP_PATH))) {
            throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
        }
    }

    /**
     * A successful rename of the directory onto its own name is taken as the sign that nothing
     * holds it open. Each failed attempt sleeps 5 s before the next try.
     */
    private void checkStationFileLock(String stationName) throws InterruptedException {
        boolean isFileLocked = true;
        Path path = Paths.get("../../niagara/daemonhome/stations", stationName);
        File file = path.toFile();

        // if there is no station directory, can skip file lock check
        if (!file.exists()) {
            return;
        }

        for (int i = 0; i < FILE_LOCK_RETRIES; i++) {
            if (file.renameTo(file)) {
                isFileLocked = false;
                break;
            } else {
                Thread.sleep(5000);
            }
        }
        if (isFileLocked) {
            throw new RuntimeException("Niagara station files are locked and cannot be removed.");
        }
    }

    private void removeStation(String stationName) throws IOException {
        File stationDir = new File("../../niagara/daemonhome/stations", stationName);
        // Deletes the whole station tree, so checkStationFileLock must have returned first.
        FileUtils.deleteDirectory(stationDir);
    }

    private void restoreStation(String stationName) throws IOException {
        File unzipDir = new File(UNZIPPED_TEMP_DIR);
        Path unzippedStationDir = Paths.get(unzipDir.getPath(), stationName);
        Path stationDir = Paths.get("../../niagara/daemonhome/stations", stationName);
        // Moves rather than copies, so the unpacked station files are taken out of the temp
        // directory.
        moveFolder(unzippedStationDir, stationDir);
    }

    /**
     * The file store ends up empty when the backup holds no filestore folder, because the existing
     * contents are cleared before the backup is checked.
     */
    private void restoreFileStore() throws IOException {
        File fileStoreBackupDir = new File(UNZIPPED_TEMP_DIR, "filestore");
        File fileStoreEnvDir = new File(JndiService.FILE_STORE_LOCATION);
        //Clean out all files and folders in the file storage environment directory.
        if (!fileStoreEnvDir.exists()) {
            try {
                Files.createDirectories(fileStoreEnvDir.toPath());
            } catch (IOException e) {
                throw new RuntimeException("Could not create location at " + JndiService.FILE_STORE_LOCATION, e);
            }
        }
        else {
            FileUtils.cleanDirectory(fileStoreEnvDir); //Leaves directory intact but removes all files/folders
        }
        //Load everything from the backup into the file storage environment directory.
        if(fileStoreBackupDir.exists()) {
            moveFolder(fileStoreBackupDir.toPath(), fileStoreEnvDir.toPath());
        }
    }

    private void restoreDatabase(String databaseUsername, String databasePassword) throws IOException, InterruptedException {
        // Builds one command line in which the mariadb client runs the dump through its source
        // command. The credentials are passed as the -u and -p options.
        String command = MARIADB_EXE_PATH + " -u" + databaseUsername + " -p" + databasePassword + " -e \"source " + BACKUP_DB_DUMP_PATH + "\"";
        Process p = Runtime.getRuntime().exec(command);
        int processComplete = p.waitFor();

        if (processComplete != 0) {
            // Any nonzero exit hands the message and the process to
            // BackupRestoreUtils.throwProcessException.
            BackupRestoreUtils.throwProcessException("Error restoring database.", p);
        }
    }

    private void cleanupBackupJob() { //Removes backup jobs still marked as in progress
        Query jobBatchQuery = new Query();
        // The AND of both filters matches only backup batches whose status is IN_PROGRESS. Each
        // match is deleted by id; finished batches and other batch types are kept.
        Query.QueryGroupFilter groupFilter = new Query.QueryGroupFilter(Query.QueryGroupFilter.QueryGroupJunction.AND);
        groupFilter.addFilter(new Query.QueryEQFilter("batchType", JobBatchType.BACKUP.name()));
        groupFilter.addFilter(new Query.QueryEQFilter("status", JobBatchStatus.IN_PROGRESS.name()));
        jobBatchQuery.setFilter(groupFilter);
        QueryResult<JobBatchDto> jobBatches = jobBatchService.getJobBatches(jobBatchQuery);
        for (JobBatchDto jobBatchDto: jobBatches.getResults()) {
            jobBatchService.deleteJobBatch(jobBatchDto.getId());
        }
    }

    private void stopServices() {
        // Order is scheduler, job manager, then IMDG client; startServices brings them up in the
        // reverse order.
        Scheduler.getInstance().shutdown();
        JobManager.getInstance().shutdown();
        ImdgClientManager.getInstance().shutdown();
    }

    private void startServices() {
        // The configuration cache is cleared first, so the initializers read values from the
        // restored database rather than values held from before the restore.
        configurationService.invalidateCache();
        ImdgClientManager.getInstance().startup();
        jobManagerInitializer.initialize();
        schedulerInitializer.initialize();
    }


    private void extract(String zipFilePath, String destDirectory) throws IOException {
        // Opens the zip as a java.nio file system, with a null class loader so an installed
        // provider is chosen. Its entries can then be walked like ordinary paths.
        try (FileSystem zipFileSystem = FileSystems.newFileSystem(Paths.get(zipFilePath), (ClassLoader) null)) {
            final Path root = zipFileSystem.getPath("/");
            final Path baseDir = Paths.get(destDirectory).toAbsolutePath().normalize();

            //walk the zip file tree and copy files to the destination
            try (Stream<Path> zipContent = Files.walk(root)) {
                zipContent.forEach((source) -> {
                    Path destination = Paths.get(destDirectory, root.relativize(source).toString());
                    // Rejects entries whose normalized target leaves the extraction directory. For
                    // example, an entry "../x" resolves to a sibling of temp and is skipped with a
                    // log line instead of being written.
                    if (!destination.toAbsolutePath().normalize().startsWith(baseDir)) {
                        EvoLogger.severe("Skipping backup entry outside of extraction directory: " + source);
                        return;
                    }
                    // Copy mode: an entry that fails to copy is skipped silently. The existence
                    // checks in unzipBackupFile then reject the backup if a required entry is
                    // missing.
                    extractOne(source, destination, false);
                });
            }
        }
    }

    private static void extractOne(Path source, Path destination, boolean doMove) {
        try {
            // A path ending in a backslash is also treated as a directory entry, in addition to
            // what Files.isDirectory reports.
            if(Files.isDirectory(source) || source.toString().endsWith("\\")) {
                Files.createDirectories(destination);
            } else {
                //create all non-existing parent directories
                Files.createDirectories(destination.getParent());
                if(doMove) {
                    try {
                        // Tries an atomic move first, then falls back to a plain replacing move
                        // when the file system cannot move atomically.
                        Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException e) {
                        Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // In move mode, failures become UncheckedIOException so they escape the forEach lambda
            // and abort the restore step.
            if (doMove) {
                throw new UncheckedIOException(e);
            }
            // Errors on single extracted entries are ignored
        }
    }

    private static void moveFolder(Path sourcePath, Path destinationPath) throws IOException {
        if (!Files.exists(destinationPath)) {
            Files.createDirectories(destinationPath);
        }

        //walk the source folder tree and move files to the destination
        try (Stream<Path> pathsStream = Files.walk(sourcePath)) {
            // Files.walk visits each directory before its contents, so destination folders are
            // created before files are moved into them. The source root maps to destinationPath
            // itself. Emptied source folders remain until the temp directory is deleted.
            pathsStream.forEach((source) -> {
                Path destination = destinationPath.resolve(sourcePath.relativize(source));
                extractOne(source, destination, true);
            });
        }
    }
}
