package com.fendenex.environet.evo.analytics.schedule;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.svc.ArchivedReportService;
import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.analytics.svc.ReportService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.EmailService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.render.PdfReportRenderer;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;
import com.fendenex.environet.evo.scheduling.svc.ScheduleEvent;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.EntityManager;
import javax.security.auth.login.LoginException;

import org.springframework.context.ApplicationContext;

// this class provides an event that implements the ScheduleEvent for the Report Entity.
// Simply, when the global Scheduler service calls the doEvent function of this class
// the Report is run and distributed appropriately
public class ReportScheduleEvent extends ScheduleEvent {
    private final ArchivedReportService archivedReportService;
    private final EmailService emailService;
    private final HibernateReportDao hibernateReportDao;
    private final PdfReportRenderer pdfReportRenderer;
    private final ReportService reportService;
    private final StationService stationService;
    private final XlsReportRenderer xlsReportRenderer;

    // resolves the services used by doEvent from the application context
    public ReportScheduleEvent(Scheduler scheduler, String schedulableId, ScheduleEntity schedule, ApplicationContext context) {
        super(scheduler, ReportEntity.class, schedulableId, schedule);
        this.archivedReportService = context.getBean(ArchivedReportService.class);
        this.emailService = context.getBean(EmailService.class);
        this.hibernateReportDao = context.getBean(HibernateReportDao.class);
        this.pdfReportRenderer = context.getBean(PdfReportRenderer.class);
        this.reportService = context.getBean(ReportService.class);
        this.stationService = context.getBean(StationService.class);
        this.xlsReportRenderer = context.getBean(XlsReportRenderer.class);
    }

    // this event implementation for the generic ReportSchedulingEvent addresses
    // the functionality for environet to run the attached Report for the proper
    // output handling that was attached as well.
    // The doEvent is called by the parent Scheduler Service when the next scheduled
    // run occurs for the reference to the respective Report in the Schedule.
    @Override
    public void doEvent() throws IOException, LoginException {
        // retrieves the report entity from the schedulable id
        ReportEntity reportEntity = null;
        EntityManager entityManager = null;
        try {
            // The report lookup runs in its own transaction that is committed before any
            // rendering, so the slow PDF/XLS work and file I/O never hold a database transaction
            // open.
            entityManager = HibernateTransactionManager.startTransaction();
            reportEntity = hibernateReportDao.findById(this.schedulableId, entityManager);
            HibernateTransactionManager.commitTransaction(entityManager);
        }
        catch(Throwable t) {
            // Catching Throwable rolls back on errors as well as exceptions; the original
            // throwable is rethrown unchanged so the scheduler sees the real cause.
            HibernateTransactionManager.rollbackTransaction(entityManager);
            throw t;
        }
        // will not run down branch when null
        if (reportEntity == null) {
            // A missing report is only logged, not thrown, so a schedule pointing at a deleted
            // report does not fail the scheduler run.
            EvoLogger.warning("A report with the ID '" + this.schedulableId + "' was not found.");
        }
        else {
            // The locale is set before conversion and rendering so titles, dates and labels in the
            // output use the report owner's locale.
            LocaleService.setUserLocale(reportEntity.getLocale());
            var reportDto = reportService.convertToDto(reportEntity);
            // Defaults to xlsx because every format other than PDF goes through the XLS renderer
            // below.
            var extension = "xlsx";

            EnvironetLoginModule login = new EnvironetLoginModule();
            // Rendering runs as admin, because a scheduled run has no interactive user whose
            // permissions could be used to read the report data.
            login.loginAsAdmin();

            var fileFormat = this.schedule.getFileFormat();
            byte[] buffer;

            if (fileFormat == FileType.PDF) {
                buffer = pdfReportRenderer.createPdfForReport(reportDto);
                extension = "pdf";
            }
            else {
                buffer = xlsReportRenderer.createXlsForReport(reportDto);
            }

            // check if the bytes are null, if they are log message
            //      for scheduled report not having data
            if (buffer == null) {
                // A null buffer skips archiving, saving and email entirely, so nothing is stored
                // or sent for an empty report.
                EvoLogger.warning(fileFormat + " file rendered for report '" +
                                reportDto.getTitle() + "' has no data.");
            }
            else {

                // add the returned file content bytes entry to the archived reports section of db
                archivedReportService.createArchivedReport(reportDto, buffer, fileFormat);

                // if the schedule has a save location that is not blank,
                //      write the binary file of the contents there
                String outputFileLocation = schedule.getSaveFileLocation();
                // Null or blank save locations skip the disk copy; the archived copy above is
                // still made either way.
                if (!StringUtils.isNullOrBlank(outputFileLocation)) {
                    // change file name to include report name and type
                    outputFileLocation += "/" + FileStore.getSafeUniqueFileName(reportDto.getTitle(),extension);
                    // write retrieved buffer to file
                    try (FileOutputStream  outStream =
                            new FileOutputStream(outputFileLocation)) {
                        // Each run gets a unique file name, so repeated runs into the same folder
                        // do not overwrite earlier output.
                        outStream.write(buffer);
                    }
                }

                // checks to make sure emailRecipient by the schedule
                //      was not blank, must have email addresses
                var emailRecipient = schedule.getEmailRecipient();
                if (!StringUtils.isNullOrBlank(emailRecipient)) {
                    // for emailService.sendMail() recipient param
                    var recipient = schedule.getEmailRecipient();
                    // A null reply-to is passed through to sendMail as is.
                    var replyTo = (String)null;     // leave null, override if needed for specific application
                    var subject = "Scheduled Report: " + reportDto.getTitle();
                    var body = "Your Environet scheduled report \"" + reportDto.getTitle()
                                + "\" is attached. This email was sent from an automated system so replies are not "
                                + "monitored. Please contact your administrator if you need help or have questions.";
                    var attachment = (String)null;

                    Path tmpDirectory = null;
                    // make a random temp path in the station shared dir
                    var randomTmpPath = Paths.get(stationService.getStationSharedDir().getAbsolutePath());
                    // A fresh temp directory per send keeps concurrent scheduled reports with the
                    // same title from writing the same attachment path.
                    tmpDirectory = Files.createTempDirectory(randomTmpPath, null);
                    attachment = tmpDirectory.toAbsolutePath().toString()
                            + "/"
                            + FileStore.getSafeUniqueFileName(reportDto.getTitle(),extension);

                    // write retrieved buffer to the temp file
                    try (FileOutputStream outStream = new FileOutputStream(attachment)) {
                        outStream.write(buffer);
                    }
                    // The attachment is passed by path, so the temp file must exist until sendMail
                    // returns.
                    emailService.sendMail(recipient, replyTo, subject, body, attachment);

                    // then delete the tmp file and tmp dir path
                    if (tmpDirectory != null) {
                        var file = new File(attachment);
                        file.delete();
                        // The file is deleted before its directory, because File.delete only
                        // removes an empty directory; failures of either delete are ignored.
                        tmpDirectory.toFile().delete();
                    }
                }

            }
        }
    }
}
