package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.facilities.data.NiagaraEmailDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Service class that provides email related business services.
 */
@AllArgsConstructor
@Service
public class EmailService {
    private final NiagaraEmailDao niagaraEmailDao;
    private final StationService stationService;

    public EmailDto getEmail() {
        return niagaraEmailDao.getEmail();
    }

    public EmailDto updateEmail(EmailDto update) {
        return niagaraEmailDao.updateEmail(update);
    }

    public void clearQueue() {
        niagaraEmailDao.clearQueue();
    }

    public void resetNumberSent() {
        niagaraEmailDao.resetNumberSent();
    }

    /**
     * Calls Niagara to send email with specified parameters.
     *
     * @param toAddresses     A string of email address(es) to send the email to. Multiple addresses should be separated by a comma.
     * @param replyTo         Reply-to address of the email.
     * @param subject         Subject for the email.
     * @param bodyText        Body text of the email.
     * @param attachmentFilePath Attachments file path.
     */
    public synchronized void sendMail(String toAddresses, String replyTo, String subject, String bodyText, String attachmentFilePath) {
        NiagaraSendEmailDto emailDto = new NiagaraSendEmailDto();
        // Commas are turned into semicolons before handing the list on; for example "a@x,b@y"
        // becomes "a@x;b@y".
        emailDto.setToAddresses(toAddresses.replace(",", ";"));
        emailDto.setReplyTo(replyTo);
        emailDto.setSubject(subject);
        emailDto.setBodyText(bodyText);
        // Always a one-element array, even when the path is null.
        emailDto.setAttachmentFilePaths(new String[] { attachmentFilePath });

        stationService.sendEmail(emailDto);
    }

    public static void hideEmailPasswords(EmailDto emailDto) {
        if (emailDto != null) {
            // Blanks the password in place on the given DTO before it leaves the service.
            emailDto.setPassword(null);
        }
    }
}
