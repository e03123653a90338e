/*
 * Holds a user prototype's settings as a serializable, JAXB-bindable data object whose accessors,
 * equality and string form Lombok generates.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * JAXB reads and writes the fields directly; equality also compares BaseDto state through
 * callSuper, while the generated toString lists only the fields declared here.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class LdapUserPrototypeDto extends BaseDto implements Serializable {

    private static final long serialVersionUID = 6349953552215346381L;

    private String prototypeName;
    private Boolean autoLogoffEnabled;
    private Long autoLogoffPeriod;
    private Boolean enabled;
    private Date expiration;
    private UserPermission userPermission;
}
