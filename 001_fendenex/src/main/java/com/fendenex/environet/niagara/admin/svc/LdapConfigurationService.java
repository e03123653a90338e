/*
 * Reads and writes the settings of the station's LDAP authentication scheme, exchanging them with
 * LdapConfigurationDto. Both public methods look up the authentication service and take the first
 * LDAP scheme in its scheme folder. They return null when the folder holds no LDAP scheme. An
 * update writes only the DTO fields that are non-null, switching the config's LDAP type first so
 * the later writes land on the new type. It then returns a fresh read through
 * getLdapConfiguration, which convertToDto builds slot by slot.
 */
package com.fendenex.environet.niagara.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.analytics.svc.AuthenticationMechanism;
import com.fendenex.environet.evo.analytics.svc.LdapType;
import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.BLdapAuthenticationScheme;
import com.tridium.ldap.BLdapTypeConfig;
import com.tridium.ldap.v3.BAuthenticationMechanism;

import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

public class LdapConfigurationService
{
    /**
     * Slot names on the LDAP type config, used as keys with get and set. Each must match the slot
     * name on the config type exactly, or the typed casts in convertToDto meet a missing or wrong
     * value.
     */
    private static final String ENABLE_CONNECTION_POOLING = "enableConnectionPooling";
    private static final String CONNECTION_URL = "connectionUrl";
    private static final String SSL= "SSL";
    private static final String USER_LOGIN_ATTR = "userLoginAttr";
    private static final String USER_BASE = "userBase";
    private static final String ATTR_EMAIL = "attrEmail";
    private static final String ATTR_FULL_NAME = "attrFullName";
    private static final String ATTR_PROTOTYPE = "attrPrototype";
    private static final String CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String DOMAIN = "domain";
    private static final String CONNECTION_USER = "connectionUser";
    private static final String CONNECTION_PASSWORD = "connectionPassword";
    /**
     * Two password slot names are kept: the v2 branch writes connectionPwd and the v3 branch
     * writes connectionPassword. Neither slot is read back into the DTO.
     */
    private static final String CONNECTION_PWD = "connectionPwd";
    private static final String BIND_FORMAT = "bindFormat";
    private static final String AUTHENTICATION_MECHANISM = "authenticationMechanism";
    /**
     * Module name given to BTypeSpec.make when the config type is switched, paired with the
     * LdapType's type name.
     */
    private static final String LDAP_MODULE_NAME = "ldap";
    /**
     * Stored as a BRelTime and read back as milliseconds, so the DTO always carries milliseconds.
     */
    public static final String CACHE_EXPIRATION = "cacheExpiration";


    /**
     * Only the first LDAP scheme is used and any further ones are ignored. The result is null, not
     * an empty DTO, when no LDAP scheme exists.
     */
    public LdapConfigurationDto getLdapConfiguration()
    {
        BAuthenticationService authenticationService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
        BAuthenticationSchemeFolder authSchemes = authenticationService.getAuthenticationSchemes();
        BLdapAuthenticationScheme ldapAuthScheme = null;

        if (authSchemes.getChildren(BLdapAuthenticationScheme.class).length > 0)
        {
            ldapAuthScheme = (BLdapAuthenticationScheme) authSchemes.getChildren(BLdapAuthenticationScheme.class)[0];
        }

        return ldapAuthScheme != null ? convertToDto(ldapAuthScheme) : null;
    }

    /**
     * Partial update: each DTO field left null keeps its stored value. Type-specific fields are
     * keyed on the DTO's own ldapType, not the stored one. A DTO with a null type therefore never
     * writes domain, bind format, connection user, password or mechanism, even when the stored
     * type would use them. With no LDAP scheme nothing changes and null is returned.
     */
    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto ldapConfigurationDto)
    {
        BAuthenticationService authenticationService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
        BAuthenticationSchemeFolder authSchemes = authenticationService.getAuthenticationSchemes();
        BLdapAuthenticationScheme ldapAuthScheme = null;

        if (authSchemes.getChildren(BLdapAuthenticationScheme.class).length > 0)
        {
            ldapAuthScheme = (BLdapAuthenticationScheme) authSchemes.getChildren(BLdapAuthenticationScheme.class)[0];
            BLdapTypeConfig ldapTypeConfig = (BLdapTypeConfig) ldapAuthScheme.getConfig();

            // The type is switched only when its name differs from the stored one. syncFrom then
            // copies the slots of a fresh instance of the new type into the config. This has to
            // run before the field writes below, or it would overwrite them.
            if (ldapConfigurationDto.getLdapType() != null
                    && !ldapConfigurationDto.getLdapType().typeName().equals(ldapTypeConfig.getTypeSpec().getTypeName())){
                ldapTypeConfig.setTypeSpec(BTypeSpec.make(LDAP_MODULE_NAME, ldapConfigurationDto.getLdapType().typeName()));
                ldapTypeConfig.syncFrom(ldapTypeConfig.getTypeSpec().getTypeInfo().getInstance());
            }

            if(ldapConfigurationDto.getConnectionPoolingEnabled() != null)
            {
                ldapTypeConfig.set(ENABLE_CONNECTION_POOLING, BBoolean.make(ldapConfigurationDto.getConnectionPoolingEnabled()));
            }

            if(ldapConfigurationDto.getConnectionUrl() != null)
            {
                ldapTypeConfig.set(CONNECTION_URL, BString.make(ldapConfigurationDto.getConnectionUrl()));
            }

            if(ldapConfigurationDto.getSsl() != null)
            {
                ldapTypeConfig.set(SSL, BBoolean.make(ldapConfigurationDto.getSsl()));
            }

            if(ldapConfigurationDto.getUserLoginAttr() != null)
            {
                ldapTypeConfig.set(USER_LOGIN_ATTR, BString.make(ldapConfigurationDto.getUserLoginAttr()));
            }

            if(ldapConfigurationDto.getUserBase() != null)
            {
                ldapTypeConfig.set(USER_BASE, BString.make(ldapConfigurationDto.getUserBase()));
            }

            if(ldapConfigurationDto.getEmailAttr() != null)
            {
                ldapTypeConfig.set(ATTR_EMAIL, BString.make(ldapConfigurationDto.getEmailAttr()));
            }

            if(ldapConfigurationDto.getFullNameAttr() != null)
            {
                ldapTypeConfig.set(ATTR_FULL_NAME, BString.make(ldapConfigurationDto.getFullNameAttr()));
            }

            if(ldapConfigurationDto.getPrototypeAttr() != null)
            {
                ldapTypeConfig.set(ATTR_PROTOTYPE, BString.make(ldapConfigurationDto.getPrototypeAttr()));
            }

            if(ldapConfigurationDto.getCacheExpiration() != null)
            {
                // Cache expiration arrives in milliseconds and is stored as a relative time.
                // convertToDto turns it back into milliseconds.
                ldapTypeConfig.set(CACHE_EXPIRATION, BRelTime.make(ldapConfigurationDto.getCacheExpiration()));
            }

            if(ldapConfigurationDto.getConnectionTimeout() != null)
            {
                // The slot holds a BInteger, so the DTO's timeout is passed through intValue().
                ldapTypeConfig.set(CONNECTION_TIMEOUT, BInteger.make(ldapConfigurationDto.getConnectionTimeout().intValue()));
            }

            // The domain is written only when the DTO itself names Active Directory.
            if(LdapType.ACTIVE_DIRECTORY == ldapConfigurationDto.getLdapType() && ldapConfigurationDto.getDomain() != null)
            {
                ldapTypeConfig.set(DOMAIN, BString.make(ldapConfigurationDto.getDomain()));
            }

            // v2 and v3 share the connectionUser slot but keep the password under different slot
            // names.
            if(LdapType.LDAP_V2 == ldapConfigurationDto.getLdapType())
            {
                if(ldapConfigurationDto.getConnectionUser() != null)
                {
                    ldapTypeConfig.set(CONNECTION_USER, BString.make(ldapConfigurationDto.getConnectionUser()));
                }

                if(ldapConfigurationDto.getConnectionPassword() != null)
                {
                    ldapTypeConfig.set(CONNECTION_PWD, BPassword.make(ldapConfigurationDto.getConnectionPassword()));
                }
            }

            if(LdapType.LDAP_V3 == ldapConfigurationDto.getLdapType())
            {
                if(ldapConfigurationDto.getBindFormat() != null)
                {
                    // The bind format string is stored as a BFormat; convertToDto reads it back
                    // with getFormat.
                    ldapTypeConfig.set(BIND_FORMAT, BFormat.make(ldapConfigurationDto.getBindFormat()));
                }

                if(ldapConfigurationDto.getConnectionUser() != null)
                {
                    ldapTypeConfig.set(CONNECTION_USER, BString.make(ldapConfigurationDto.getConnectionUser()));
                }

                if(ldapConfigurationDto.getConnectionPassword() != null)
                {
                    ldapTypeConfig.set(CONNECTION_PASSWORD, BPassword.make(ldapConfigurationDto.getConnectionPassword()));
                }

                if(ldapConfigurationDto.getAuthenticationMechanism() != null){
                    // The mechanism is mapped by its tag. convertToDto maps back through
                    // AuthenticationMechanism.lookup on the same tag, so both enums must agree on
                    // tags.
                    ldapTypeConfig.set(AUTHENTICATION_MECHANISM,BAuthenticationMechanism.make(ldapConfigurationDto.getAuthenticationMechanism().tag()));
                }
            }

            // Re-reads rather than echoing the input. The result therefore shows the type switch
            // and every slot, including those the DTO left null.
            return getLdapConfiguration();
        }

        return null;
    }

    /**
     * Copies the common slots unconditionally, casting each to its expected value type. It then
     * fills only the fields that belong to the stored LDAP type. Passwords are never copied out.
     */
    private static LdapConfigurationDto convertToDto(BLdapAuthenticationScheme ldapAuthScheme)
    {
        LdapConfigurationDto ldapConfigurationDto = null;
        if (ldapAuthScheme != null)
        {
            ldapConfigurationDto = new LdapConfigurationDto();
            BLdapTypeConfig ldapTypeConfig = (BLdapTypeConfig) ldapAuthScheme.getConfig();
            // The stored type name is mapped to LdapType through lookup, and that mapped value
            // chooses the branch below.
            String  ldapType =  ldapTypeConfig.getTypeSpec().getTypeName();
            ldapConfigurationDto.setLdapType(LdapType.lookup(ldapType));
            ldapConfigurationDto.setConnectionPoolingEnabled(((BBoolean) ldapTypeConfig.get(ENABLE_CONNECTION_POOLING)).getBoolean());
            ldapConfigurationDto.setConnectionUrl(((BString) ldapTypeConfig.get(CONNECTION_URL)).getString());
            ldapConfigurationDto.setSsl(((BBoolean) ldapTypeConfig.get(SSL)).getBoolean());
            ldapConfigurationDto.setUserLoginAttr(((BString) ldapTypeConfig.get(USER_LOGIN_ATTR)).getString());
            ldapConfigurationDto.setUserBase(((BString) ldapTypeConfig.get(USER_BASE)).getString());
            ldapConfigurationDto.setEmailAttr(((BString) ldapTypeConfig.get(ATTR_EMAIL)).getString());
            ldapConfigurationDto.setFullNameAttr(((BString) ldapTypeConfig.get(ATTR_FULL_NAME)).getString());
            ldapConfigurationDto.setPrototypeAttr(((BString) ldapTypeConfig.get(ATTR_PROTOTYPE)).getString());
            ldapConfigurationDto.setCacheExpiration(((BRelTime) ldapTypeConfig.get(CACHE_EXPIRATION)).getMillis());
            ldapConfigurationDto.setConnectionTimeout(((BInteger) ldapTypeConfig.get(CONNECTION_TIMEOUT)).getInt());
            // At most one branch runs. Active Directory reads the domain, v2 reads the connection
            // user, and v3 reads the connection user, bind format and mechanism. Each optional
            // slot is null-checked before its cast.
            if (LdapType.ACTIVE_DIRECTORY == ldapConfigurationDto.getLdapType() && ldapTypeConfig.get(DOMAIN) != null)
            {
                ldapConfigurationDto.setDomain(((BString) ldapTypeConfig.get(DOMAIN)).getString());
            }
            else if (LdapType.LDAP_V2 == ldapConfigurationDto.getLdapType())
            {
                if (ldapTypeConfig.get(CONNECTION_USER) != null)
                {
                    ldapConfigurationDto.setConnectionUser(((BString) ldapTypeConfig.get(CONNECTION_USER)).getString());
                }
            }
            else if (LdapType.LDAP_V3 == ldapConfigurationDto.getLdapType())
            {

                if (ldapTypeConfig.get(CONNECTION_USER) != null)
                {
                    ldapConfigurationDto.setConnectionUser(((BString) ldapTypeConfig.get(CONNECTION_USER)).getString());
                }

                if (ldapTypeConfig.get(BIND_FORMAT) != null)
                {
                    ldapConfigurationDto.setBindFormat(((BFormat) ldapTypeConfig.get(BIND_FORMAT)).getFormat());
                }

                if(ldapTypeConfig.get(AUTHENTICATION_MECHANISM) != null)
                {
                    ldapConfigurationDto.setAuthenticationMechanism(AuthenticationMechanism.lookup(((BAuthenticationMechanism) ldapTypeConfig.get(AUTHENTICATION_MECHANISM)).getTag()));
                }
            }
        }

        return ldapConfigurationDto;
    }


}
