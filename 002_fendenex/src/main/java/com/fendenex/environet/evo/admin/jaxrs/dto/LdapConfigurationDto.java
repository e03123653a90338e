package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.environet.evo.analytics.svc.AuthenticationMechanism;
import com.fendenex.environet.evo.analytics.svc.LdapType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's LDAP authentication settings. On update, fields left null keep their current
 * value; domain applies to Active Directory only.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class LdapConfigurationDto {
	/**
	 * Written to the station as typeName() and read back with LdapType.lookup.
	 */
	private LdapType ldapType;
	private Boolean connectionPoolingEnabled;
	/**
	 * Boxed fields throughout, so null is how a request leaves a setting alone.
	 */
	private String connectionUrl;
	private Boolean ssl;
	private String userLoginAttr;
	private String userBase;
	private String emailAttr;
	private String fullNameAttr;
	private String prototypeAttr;
	/** Milliseconds. */
	private Long cacheExpiration;
	private Integer connectionTimeout;
	private String domain;
	private String connectionUser;
	private String connectionPassword;
	private String bindFormat;
	/**
	 * Maps onto the station's mechanism by AuthenticationMechanism.tag().
	 */
	private AuthenticationMechanism authenticationMechanism;
}
