/*
 * Builds backup job batches and carries out the steps that fill one backup folder. Those steps
 * write the version file, copy the station directories, copy the file store and run a database
 * dump into dump.sql. The folder is then packed into a sibling zip. All steps take the same backup
 * directory. Zipping archives whatever is in that folder at the moment it runs, so it has to come
 * after the other steps. The service also lists existing zip archives in the backups location,
 * reading each one's version entry and file metadata.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.UpdateServiceListener;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class BackupService {

    private final JobBatchService jobBatchService;
    private final StationService stationService;

    public static final String BACKUP_FILE_TYPE = ".zip";
    /**
     * Volatile so a value written by one thread is seen by others without locking.
     */
    public static volatile boolean IS_BACKUP_IN_PROGRESS = false;
    /**
     * Filled with the current version, a yyyyMMdd_HHmmssSSS timestamp and the ".zip" extension, in
     * that order.
     */
    private static final String BACKUP_NAME_FORMAT = "Environet_%s_Backup_%s%s";

    /**
     * Relative path, so it is resolved against the process's working directory, not against this
     * class's location.
     */
    private static final String MARIADB_DUMP_EXE_PATH = "../../db/bin/mariadb-dump.exe";
    /**
     * Root-level name used both when writing the version file and when reading it back from an
     * archive.
     */
    private static final String VERSION_FILE_NAME = "version";


    /**
     * Replaces any backup name the caller set with a generated one. The batch takes that same name
     * and holds exactly this one job.
     */
    public JobBatchDto createBackupJob(BackupJobDto backupJobDto) {
        List<JobDto> jobDtos = new ArrayList<>();
        backupJobDto.setBackupName(getDefaultName());
        jobDtos.add(backupJobDto);
        JobBatchDto jobBatchDto = new JobBatchDto();
        jobBatchDto.setBatchName(backupJobDto.getBackupName());
        jobBatchDto.setBatchType(JobBatchType.BACKUP.name());
        jobBatchDto.setJobs(jobDtos);
        return jobBatchService.createJobBatch(jobBatchDto);
    }

    public List<BackupDto> getBackupFiles() {
        List<BackupDto> backupDtos = new ArrayList<>();
        // The "*.zip" glob matches only direct children of the backups folder. A missing or
        // unreadable folder ends up in the catch, and an empty list is returned.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(JndiService.BACKUPS_LOCATION), "*" + BACKUP_FILE_TYPE)) {
            // One bad archive does not stop the listing, because filePathToBackupDto catches its
            // own read errors.
            ds.forEach(path -> {
                backupDtos.add(filePathToBackupDto(path));
            });
        } catch (IOException ignored) {
            EvoLogger.warning("Error getting the list of backup files.");
        }
        return backupDtos;
    }

    /**
     * Builds the DTO from the archive and its file attributes. If the zip cannot be opened or
     * read, created and version may stay unset, but path and size are still filled in from the
     * file itself.
     */
    private BackupDto filePathToBackupDto(Path path) {
        BackupDto backupDto = new BackupDto();
        try (ZipFile zip = new ZipFile(path.toString())) {
            BasicFileAttributes basicFileAttributes = Files.readAttributes(path, BasicFileAttributes.class);
            // Uses the file system's creation time, not anything stored inside the archive.
            backupDto.setCreated(new Date(basicFileAttributes.creationTime().toMillis()));
            ZipEntry entry = zip.getEntry(VERSION_FILE_NAME);
            if (entry != null) {
                try (InputStream fileContents = zip.getInputStream(entry); BufferedReader reader = new BufferedReader(new InputStreamReader(fileContents))) {
                    // Only the first line is used. An empty version entry yields null.
                    String version = reader.readLine();
                    backupDto.setVersion(version);
                }
            } else {
                // backups without a version file are treated as version 1.1.0
                backupDto.setVersion("1.1.0");
            }
        } catch (IOException ignored) {
            EvoLogger.warning("Error reading zip content from " + path);
        }

        // Absolute and normalized, so relative segments such as ".." from the configured location
        // do not appear in the result.
        backupDto.setFilePath(path.toAbsolutePath().normalize().toString());
        backupDto.setFileSize(path.toFile().length());
        return backupDto;
    }

    private String getDefaultName() {

        Date now = new Date();
        // Millisecond precision keeps names apart for backups started within the same second. A
        // new formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String dateFormatted = sdf.format(now);

        return String.format(BACKUP_NAME_FORMAT, UpdateServiceListener.CURRENT_VERSION, dateFormatted, BACKUP_FILE_TYPE);
    }

    public void backupEnvironetVersion(File backupDir) throws IOException {
        // Written at the root of the backup folder. Since zipping strips the top folder, it
        // becomes the root-level "version" entry that filePathToBackupDto looks for.
        File versionFile = new File(backupDir.getPath() + File.separator + VERSION_FILE_NAME);
        FileUtils.write(versionFile, UpdateServiceListener.CURRENT_VERSION, "UTF-8");
    }

    public void backupNiagara(File backupDir, boolean includeHistories) throws IOException {

        File stationsDir = new File("../../niagara/daemonhome/stations");
        // Every directory is accepted so the copy keeps descending into subfolders. Files are
        // rejected when their last extension is "hdb" in any case: "a.HDB" is skipped, while
        // "a.hdb.bak" is kept because its extension is "bak".
        FileFilter filter = file -> {
            if (file.isDirectory()) return true;
            return !FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("hdb");
        };

        if (includeHistories) {
            // The contents of the stations directory go straight into backupDir, not into a named
            // subfolder.
            FileUtils.copyDirectory(stationsDir, backupDir);
        } else {
            FileUtils.copyDirectory(stationsDir, backupDir, filter);
        }
    }

    public void backupFileStore(File backupDir) throws IOException {
        File fileStoreDir = new File(JndiService.FILE_STORE_LOCATION);
        // If no file store exists, this step does nothing and throws nothing.
        if (fileStoreDir.exists()) {
            File fileStoreBackupDir = new File(backupDir.getPath() + File.separator + BackupRestoreUtils.FILE_STORE);
            FileUtils.copyDirectory(fileStoreDir, fileStoreBackupDir);
        }
    }

    public void backupDatabase(File backupDir) throws IOException, InterruptedException {
        ComboPooledDataSource dbContext = JdbcService.getDbContext();
        String databaseUsername = dbContext.getUser();
        String databasePassword = dbContext.getPassword();
        // Credentials come from the pooled data source. The -B option with --add-drop-database
        // puts the database's drop and create statements into the dump, and the result is written
        // to dump.sql inside backupDir.
        String command = MARIADB_DUMP_EXE_PATH + " -u" + databaseUsername + " -p" + databasePassword + " -B " + JdbcService.getDatabaseName() + " --add-drop-database --result-file=" + backupDir.toString() + File.separator + BackupRestoreUtils.DUMP_FILE_NAME;
        Process p = Runtime.getRuntime().exec(command);
        // Blocks until the dump process exits. Any non-zero exit code is turned into an exception
        // that carries the tool's stderr text.
        int processComplete = p.waitFor();
        if (processComplete != 0) {
            BackupRestoreUtils.throwProcessException("Error creating database backup.", p);
        }
    }

    /**
     * Walks the folder depth-first with an explicit stack instead of recursion. Entry names are
     * made relative to backupDir, so an archive of ".../X" becomes ".../X.zip" with X's contents
     * at its root. IO errors surface as unchecked exceptions.
     */
    public void zipBackupFolder(File backupDir) {
        String zipFilePath = backupDir.toString() + BACKUP_FILE_TYPE;
        int bufferSize = 102800;
        Path backupDirPath = backupDir.toPath();
        Deque<Path> stack = new ArrayDeque<>();
        stack.push(backupDirPath);

        EvoLogger.info("Start zipping..");

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            while (!stack.isEmpty()) {
                //Get the path from the stack.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(stack.pop())) {
                    for (Path path : stream) {
                        //Remove the backupDir path so that the zip archive will not include the top backupDir folder.
                        Path relativePath = backupDirPath.relativize(path);
                        //Directory
                        if (Files.isDirectory(path)) {
                            // A trailing separator marks the entry as a directory, which keeps
                            // empty folders in the archive. It uses the platform separator, so on
                            // Windows it is a backslash.
                            zos.putNextEntry(new ZipEntry(relativePath.toString().endsWith(File.separator) ? relativePath.toString() : relativePath + File.separator));
                            zos.closeEntry();
                            // Pushed so the subfolder's own contents are added on a later pass of
                            // the outer loop.
                            stack.push(path);
                        } else { //Files
                            // The same size is used for this array and for the buffered stream's
                            // internal buffer.
                            byte[] data = new byte[bufferSize];
                            ZipEntry ze = new ZipEntry(relativePath.toString());
                            zos.putNextEntry(ze);
                            // Get the file.
                            FileInputStream fi = new FileInputStream(path.toFile());
                            BufferedInputStream source = new BufferedInputStream(fi, bufferSize);

                            int length;
                            // Copies the file in chunks of at most bufferSize bytes. Each write
                            // uses the count actually read, so the last partial chunk is not
                            // padded.
                            while ((length = source.read(data, 0, bufferSize)) != -1) {
                                zos.write(data, 0, length);
                            }
                            source.close();
                            zos.closeEntry();
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Error zipping backup file.", e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Error zipping backup file.", e);
        }

        EvoLogger.info("Zip created.");
    }

    public void saveStation() {
        stationService.saveStation();
    }
}
