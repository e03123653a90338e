/*
 * Reads and writes the station's outgoing email settings through the first BOutgoingAccount under
 * the email service. Every public method looks up the service and account afresh. When either is
 * absent, each method does nothing or returns an empty DTO. Updating copies DTO fields onto the
 * account, rebuilds its authenticator from the values just written, then re-reads the
 * configuration so the caller sees what the account now holds. Clearing the queue and resetting
 * the sent count act on the same first account.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.tridium.email.BBasicEmailClientAuthenticator;
import com.tridium.email.BNoAuthEmailClientAuthenticator;

import java.util.Date;

import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAuthenticatorTypeConfig;
import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.email.BOutgoingAccountClientAuthenticatorTypeConfig;
import javax.baja.email.BTransport;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;

public class EmailService {

    /**
     * Constructs an EmailService instance.
     */
    public EmailService() {

    }

    /**
     * Returns outgoing email configuration information.
     *
     * @return an EmailDto containing the outgoing email configuration.
     */
    public EmailDto getEmailConfiguration() {
        // With no service or no outgoing account, the DTO comes back with no fields set.
        BEmailService emailService = Environet.getEmailService();
        EmailDto emailDto = new EmailDto();
        if (emailService != null) {
            BOutgoingAccount[] outgoingAccounts = emailService.getChildren(BOutgoingAccount.class);
            if (outgoingAccounts != null && outgoingAccounts.length > 0) {
                // Only the first account is reported, and any others are ignored.
                BOutgoingAccount outgoingAccount = outgoingAccounts[0];
                emailDto.setHostName(outgoingAccount.getHostname());
                emailDto.setPort(outgoingAccount.getPort());
                emailDto.setAccount(outgoingAccount.getAccount());
                // Relative times such as poll rate and connection timeout are exposed as
                // milliseconds, so a one-minute poll rate becomes 60000.
                emailDto.setPollRate(outgoingAccount.getPollrate().getMillis());
                emailDto.setEnabled(outgoingAccount.getEnabled());

                // Status and, further down, the persistence directory are turned into text with a
                // null context.
                emailDto.setStatus(outgoingAccount.getStatus().toString(null));
                // Each timestamp is converted from its millisecond value into a Date.
                emailDto.setLastPollSuccess(new Date(outgoingAccount.getLastPollSuccess().getMillis()));
                emailDto.setLastPollFailure(new Date(outgoingAccount.getLastPollFailure().getMillis()));
                emailDto.setLastPollFailureCause(outgoingAccount.getLastPollFailureCause());
                emailDto.setDebug(outgoingAccount.getDebug());
                emailDto.setSsl(outgoingAccount.getUseSsl());
                emailDto.setStartTls(outgoingAccount.getUseStartTls());
                emailDto.setTransport(outgoingAccount.getTransport().toString());
                emailDto.setConnectionTimeout(outgoingAccount.getConnectionTimeout().getMillis());
                emailDto.setUseAuthentication(outgoingAccount.getUseAuthentication());
                // The reply-to address is split into its address and personal-name parts for the
                // DTO.
                BEmailAddress emailAddress = outgoingAccount.getReplyTo();
                EmailRecipientDto.EmailAddress emailAddressDto = new EmailRecipientDto.EmailAddress();
                emailAddressDto.setEmailAddress(emailAddress.getAddress());
                emailAddressDto.setEmailName(emailAddress.getPersonal());
                emailDto.setReplyTo(emailAddressDto);
                emailDto.setPersistent(outgoingAccount.getPersistent());
                emailDto.setPersistenceDirectory(outgoingAccount.getPersistenceDirectory().toString(null));
                emailDto.setAllowDisabledQueueing(outgoingAccount.getAllowDisabledQueueing());
                // Queue size, sent and discarded counts and the last discard are reported here,
                // but updateEmailConfiguration never writes them back.
                emailDto.setQueueSize(outgoingAccount.getQueueSize());
                emailDto.setMaxQueueSize(outgoingAccount.getMaxQueueSize());
                emailDto.setNumberSent(outgoingAccount.getNumberSent());
                emailDto.setMaxSendablePerDay(outgoingAccount.getMaxSendablePerDay());
                emailDto.setNumberDiscarded(outgoingAccount.getNumberDiscarded());
                emailDto.setLastDiscarded(new Date(outgoingAccount.getLastDiscard().getMillis()));
                emailDto.setLastDiscardCause(outgoingAccount.getLastDiscardCause());
            }//end if
        }//end if

        return emailDto;
    }

    /**
     * Updates the outgoing email configuration information.
     *
     * @param emailDto the outgoing email configuration information.  May not be null.
     * @return the updated EmailDto.
     */
    public EmailDto updateEmailConfiguration(EmailDto emailDto) {
        // Null input is rejected before any lookup is done.
        if (emailDto == null) {
            throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
        }//end if

        BEmailService emailService = Environet.getEmailService();
        if (emailService != null) {
            BOutgoingAccount[] outgoingAccounts = emailService.getChildren(BOutgoingAccount.class);
            if (outgoingAccounts != null && outgoingAccounts.length > 0) {
                BOutgoingAccount outgoingAccount = outgoingAccounts[0];
                // Fields are written even when the DTO holds null for them, and only password and
                // reply-to are skipped when absent.
                outgoingAccount.setHostname(emailDto.getHostName());
                outgoingAccount.setPort(emailDto.getPort());
                outgoingAccount.setAccount(emailDto.getAccount());
                // A null or empty password leaves the stored password unchanged, so other settings
                // can be saved without sending it again.
                if (emailDto.getPassword() != null && !emailDto.getPassword().isEmpty()) {
                    outgoingAccount.setPassword(BPassword.make(emailDto.getPassword()));
                }//end if
                outgoingAccount.setPollrate(BRelTime.make(emailDto.getPollRate()));
                outgoingAccount.setEnabled(emailDto.isEnabled());

                // Must run after account and password are written, because the basic authenticator
                // copies both from the account rather than from the DTO.
                setEmailAuthenticator(outgoingAccount, emailDto);
                outgoingAccount.setDebug(emailDto.isDebug());
                outgoingAccount.setUseSsl(emailDto.isSsl());
                outgoingAccount.setUseStartTls(emailDto.isStartTls());
                // Transport text is lower-cased before the lookup, so input case does not matter,
                // and a null transport throws here.
                outgoingAccount.setTransport(BTransport.make(emailDto.getTransport().toLowerCase()));
                outgoingAccount.setConnectionTimeout(BRelTime.make(emailDto.getConnectionTimeout()));
                outgoingAccount.setUseAuthentication(emailDto.isUseAuthentication());
                if (emailDto.getReplyTo() != null) {
                    outgoingAccount.setReplyTo(
                            BEmailAddress.make(emailDto.getReplyTo().getEmailAddress(), emailDto.getReplyTo().getEmailName()));
                }//end if
                outgoingAccount.setPersistent(emailDto.isPersistent());
                // The persistence directory text is parsed as an ord.
                outgoingAccount.setPersistenceDirectory(BOrd.make(emailDto.getPersistenceDirectory()));
                outgoingAccount.setAllowDisabledQueueing(emailDto.isAllowDisabledQueueing());
                outgoingAccount.setMaxQueueSize(emailDto.getMaxQueueSize());
                outgoingAccount.setMaxSendablePerDay(emailDto.getMaxSendablePerDay());
            }//end if
        }//end if
        // Re-reads from the account, so the result shows the stored values rather than the input
        // DTO; with no account it is an empty DTO.
        return getEmailConfiguration();
    }

    /**
     * Clears the outgoing email queue.
     */
    public void clearQueue() {
        // Does nothing when there is no email service or no outgoing account.
        BEmailService emailService = Environet.getEmailService();
        if (emailService != null) {
            BOutgoingAccount[] outgoingAccounts = emailService.getChildren(BOutgoingAccount.class);
            if (outgoingAccounts != null && outgoingAccounts.length > 0) {
                BOutgoingAccount outgoingAccount = outgoingAccounts[0];
                outgoingAccount.clearQueue();
            }//end if
        }//end if
    }

    /**
     * Clears the "# emails sent" outgoing email field.
     */
    public void resetNumberSent() {
        // Does nothing when there is no email service or no outgoing account.
        BEmailService emailService = Environet.getEmailService();
        if (emailService != null) {
            BOutgoingAccount[] outgoingAccounts = emailService.getChildren(BOutgoingAccount.class);
            if (outgoingAccounts != null && outgoingAccounts.length > 0) {
                BOutgoingAccount outgoingAccount = outgoingAccounts[0];
                outgoingAccount.resetNumberSent();
            }//end if
        }//end if
    }

    /**
     * Sets the type of email authenticator to use.
     *
     * @param outgoingAccount the outgoing email account information.
     * @param emailDto the EmailDto object.
     */
    private void setEmailAuthenticator(BOutgoingAccount outgoingAccount, EmailDto emailDto) {
        // The choice follows the DTO's useAuthentication flag, and the caller sets the account's
        // own flag only after this returns.
        BEmailClientAuthenticator authenticator;
        if (emailDto.isUseAuthentication()) {
            BBasicEmailClientAuthenticator basicAuthenticator = new BBasicEmailClientAuthenticator();
            basicAuthenticator.setAccount(outgoingAccount.getAccount());
            basicAuthenticator.setPassword(outgoingAccount.getPassword());
            authenticator = basicAuthenticator;
        }//end if
        else {
            authenticator = new BNoAuthEmailClientAuthenticator();
        }//end else

        // A new type config takes the authenticator's type spec and then its property values
        // through syncFrom, and it replaces the account's previous authenticator as a whole.
        BEmailAuthenticatorTypeConfig authenticatorTypeConfig = new BOutgoingAccountClientAuthenticatorTypeConfig();
        authenticatorTypeConfig.setTypeSpec(authenticator.getType().getTypeSpec());
        authenticatorTypeConfig.syncFrom((BObject) authenticator);
        outgoingAccount.setEmailAuthenticator(authenticatorTypeConfig);
    }
}
