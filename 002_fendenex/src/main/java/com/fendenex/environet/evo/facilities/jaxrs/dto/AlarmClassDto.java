package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.constraints.Size;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The representation of a Niagara alarm class.
 **/
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class AlarmClassDto extends BaseDto {
	
    /**
     * The name carries its own query group, EVO_NIAGARA, distinct from the NIAGARA group set on
     * the class.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO_NIAGARA)
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

	/**
	 * The counts are wrapper types so null can mean "not supplied", which is different from zero.
	 * Callers must check for null before unboxing.
	 */
	private Integer totalAlarmCount;

	private Integer openAlarmCount;

	private Integer inAlarmCount;

    /**
     * The element name is fixed here, so renaming the field would not change the serialized name.
     */
    @XmlElement(name = "unackedCount")
	private Integer unackedCount;

	private Date lastAlarmTime;

	/**
	 * The recipient and the three escalation recipients are independent and may each be null.
	 */
	private EmailRecipientDto recipient;

	private EmailRecipientDto escalation1Recipient;

	private EmailRecipientDto escalation2Recipient;

	private EmailRecipientDto escalation3Recipient;

	/**
	 * Boxed, so null leaves the trap setting unspecified rather than false.
	 */
	private Boolean sendTraps;

	/**
	 * @return the name
	 */
	public String getName() {
		// Lombok skips generating any accessor written by hand, so these explicit methods are the
		// ones used. Any behaviour added here replaces the generated version.
		return name;
	}

	/**
	 * @return the totalAlarmCount
	 */
	public Integer getTotalAlarmCount() {
		return totalAlarmCount;
	}
	
	/**
	 * @return the openAlarmCount
	 */
	public Integer getOpenAlarmCount() {
		return openAlarmCount;
	}

	/**
	 * @return the inAlarmCount
	 */
	public Integer getInAlarmCount() {
		return inAlarmCount;
	}

	/**
	 * @return the unackedCount
	 */
	public Integer getUnackedCount() {
		return unackedCount;
	}
	
	/**
	 * @return the lastAlarmTime
	 */
	public Date getLastAlarmTime() {
		return lastAlarmTime;
	}

	/**
	 * @return the recipient
	 */
	public EmailRecipientDto getRecipient() {
		return recipient;
	}

	/**
	 * @return the escalation1Recipient
	 */
	public EmailRecipientDto getEscalation1Recipient() {
		return escalation1Recipient;
	}

	/**
	 * @return the escalation2Recipient
	 */
	public EmailRecipientDto getEscalation2Recipient() {
		return escalation2Recipient;
	}

	/**
	 * @return the escalation3Recipient
	 */
	public EmailRecipientDto getEscalation3Recipient() {
		return escalation3Recipient;
	}

	/**
	 * @return the sendTraps
	 */
	public Boolean getSendTraps() {
		return sendTraps;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param totalAlarmCount The count of all alarms to set.
	 */
	public void setTotalAlarmCount(Integer totalAlarmCount) {
		this.totalAlarmCount = totalAlarmCount;
	}
	
	/**
	 * @param openAlarmCount The count of open alarms to set.
	 */
	public void setOpenAlarmCount(Integer openAlarmCount) {
		this.openAlarmCount = openAlarmCount;
	}
	
	/**
	 * @param inAlarmCount The count of in alarms to set.
	 */
	public void setInAlarmCount(Integer inAlarmCount) {
		this.inAlarmCount = inAlarmCount;
	}
	
	/**
	 * @param unackedCount The count of unacked alarms to set.
	 */
	public void setUnackedCount(Integer unackedCount) {
		this.unackedCount = unackedCount;
	}
	
	/**
	 * @param lastAlarmTime The last alarm time to set.
	 */
	public void setLastAlarmTime(Date lastAlarmTime) {
		this.lastAlarmTime = lastAlarmTime;
	}
	
	/**
	 * @param recipient The recipient to set.
	 */
	public void setRecipient(EmailRecipientDto recipient) {
		this.recipient = recipient;
	}
	
	/**
	 * @param escalation1Recipient The escalation1Recipient to set.
	 */
	public void setEscalation1Recipient(EmailRecipientDto escalation1Recipient) {
		this.escalation1Recipient = escalation1Recipient;
	}
	
	/**
	 * @param escalation2Recipient The escalation2Recipient to set.
	 */
	public void setEscalation2Recipient(EmailRecipientDto escalation2Recipient) {
		this.escalation2Recipient = escalation2Recipient;
	}
	
	/**
	 * @param escalation3Recipient The escalation3Recipient to set.
	 */
	public void setEscalation3Recipient(EmailRecipientDto escalation3Recipient) {
		this.escalation3Recipient = escalation3Recipient;
	}
	
	/**
	 * @param sendTraps The sendTraps to set.
	 */
	public void setSendTraps(Boolean sendTraps) {
		this.sendTraps = sendTraps;
	}
}
