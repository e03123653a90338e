package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A licence of the station. The id is the licence's vendor (or brand), which is also its file
 * name. The expiration fields stay null for a licence that never expires; the tiers are only set
 * for the product's own licence.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class LicenseDto extends BaseDto {
	private String licenseId;
	private String licensedVersion;
	private String hostId;
	private String generated;
	/**
	 * daysUntilExpiration counts toward this date; a licence that expired two days ago gives -2.
	 */
	private Date licenseExpiration;
	/** Negative once the licence has expired. */
	private Integer daysUntilExpiration;
	/** An alarm summary status name, e.g. normal, alarm. */
	private String status;
	private String licensingEmail;
	private String licensingEmailReplyTo;
	private LicenseTierDto pointsTier;
	private LicenseTierDto devicesTier;
	private String path;
	private String bytesAsBase64;
}
