/*
 * Carries a user's account settings between the database and clients, with JAXB binding the fields
 * directly. Lombok @Data generates the accessors and toString, and equals and hashCode also take
 * in BaseDto's fields.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import com.fendenex.common.AuthenticationScheme;
import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Serve as the translation object between database and communication
 * of user data.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
@Data
@EqualsAndHashCode(callSuper = true)
public class UserDto extends BaseDto implements Serializable {
   /**
    * Serialized instances only deserialize while this value matches, so keep it fixed unless old
    * streams should be rejected.
    */
   private static final long serialVersionUID = 1795564827054249586L;

   private String userName;
   private String fullName;
   private String password;
   private AuthenticationScheme authenticationScheme;
   private LdapUserPrototypeDto userPrototype;
   /**
    * These Boolean wrappers can be null as well as true or false, so unboxing them without a null
    * check can throw.
    */
   private Boolean autoLogoffEnabled;
   private Long autoLogoffPeriod;
   private Boolean enabled;
   private Date expiration;
   private UserPermission userPermission;
   /**
    * Because this is a Boolean wrapper, Lombok names its accessors getIsTenantUser and
    * setIsTenantUser.
    */
   private Boolean isTenantUser;
   private String email;
   private Boolean audibleAlertsEnabled;
   private Boolean statusPopupAlertsEnabled;

}
