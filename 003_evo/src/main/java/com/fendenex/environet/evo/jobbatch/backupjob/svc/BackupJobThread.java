package com.fendenex.environet.evo.jobbatch.backupjob.svc;

import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.security.EnvironetLoginModule;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.system.svc.BackupService;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Path;

import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;

/**
 * Job thread for running backup jobs.
 */
public class BackupJobThread extends JobThread
{
    private final BackupService backupService;

    private final BackupJobDto backupJobDto;

    public BackupJobThread(BackupJobDto job, ApplicationContext applicationContext)
    {
        // The JobThread constructor must run first, since the cast below reads the job it stores.
        super(job, true, applicationContext);

        // Cast back to a BackupJobDto
        backupJobDto = (BackupJobDto) getJob();

        // Get the backup service
        backupService = applicationContext.getBean(BackupService.class);
    }

    /**
     * Each stage is followed by an interrupt check so a cancelled job stops between stages rather
     * than running to the end.
     */
    @Override
    protected void doRun() throws InterruptedException
    {
        // Chop the .zip on the end of the backup name
        String backupFolderName = backupJobDto.getBackupName().substring(0, backupJobDto.getBackupName().indexOf(".zip"));

        // Target folder to copy necessary files into prior to zipping
        File backupDir = new File(JndiService.BACKUPS_LOCATION + File.separator + backupFolderName);

        // The target folder must lie within the backups location
        try
        {
            // Canonical paths resolve ".." and links, so a name that escapes the backups folder,
            // or resolves to the folder itself, is rejected before anything is written.
            if (!isWithinFolder(new File(JndiService.BACKUPS_LOCATION + File.separator), backupDir))
            {
                throw new IllegalArgumentException("Invalid backup name: " + backupJobDto.getBackupName());
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Backup failed", e);
        }

        // Set the is backup in progress flag to true
        BackupService.IS_BACKUP_IN_PROGRESS = true;

        // The finally block clears the in-progress flag and deletes the working folder on every
        // exit, including failures and interrupts.
        try
        {
            // Log in as admin using admin context
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            // An admin login is needed before the station and database steps run.
            environetLoginModule.loginAsAdmin();

            // Update progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_IN_PROGRESS_SAVE_STATION));

            // Save the station
            backupService.saveStation();

            // Check to see if the thread has been interrupted
            checkInterrupted();

            // Update progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_IN_PROGRESS_BACKUP_STATION));

            // Do the backup - optionally including histories
            backupService.backupNiagara(backupDir, backupJobDto.isIncludeHistories());

            // Check to see if the thread has been interrupted
            checkInterrupted();

            // Update progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_IN_PROGRESS_BACKUP_FILE_STORE));

            // Back up the file store
            backupService.backupFileStore(backupDir);

            // Check to see if the thread has been interrupted
            checkInterrupted();

            // Update progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_IN_PROGRESS_BACKUP_DATABASE));

            // Back up the databases
            backupService.backupDatabase(backupDir);

            // Check to see if the thread has been interrupted
            checkInterrupted();

            // Update progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_IN_PROGRESS_SAVE_VERSION));

            // Back up the EvO version
            backupService.backupEnvironetVersion(backupDir);

            // Check to see if the thread has been interrupted
            checkInterrupted();

            // Set the is backup in progress flag back to false
            BackupService.IS_BACKUP_IN_PROGRESS = false;

            // Update progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_IN_PROGRESS_CREATE_ZIP, backupJobDto.getBackupName()));

            // Zip up the backup
            backupService.zipBackupFolder(backupDir);
        }
        catch (ClosedByInterruptException interruptException)
        {
            // If the thread was interrupted during the backup process then the backup.zip file will not be a valid
            // zip file. Lets just quietly delete the backup.zip file evn though it might not be there
            FileUtils.deleteQuietly(new File(backupDir + ".zip"));

            // Now just throw the InterruptedException
            throw new InterruptedException();
        }
        catch (LoginException | IOException e)
        {
            // If anything else happens just wrap the exception in a runtime exception
            throw new RuntimeException("Backup failed", e);
        }
        finally
        {
            // Set the is backup in progress flag back to false
            BackupService.IS_BACKUP_IN_PROGRESS = false;

            // Delete the backup folder
            FileUtils.deleteQuietly(backupDir);
        }

        // Set the backup success message
        setSuccessMessage(LocaleService.formatMessage(MessageKeys.JOB_THREAD_BACKUP_SUCCESS));
    }

    private static boolean isWithinFolder(File folder, File file) throws IOException
    {
        // getCanonicalFile may throw IOException, which the caller wraps as a backup failure.
        Path folderPath = folder.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so a sibling folder sharing a name prefix
        // does not count as inside.
        return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
    }
}
