/*
 * Manages the user service's prototypes used for LDAP logins, through static helpers that list,
 * read, create, update and delete them as LdapUserPrototypeDto. Prototypes are found by the
 * slot-escaped form of their name. The display name "Default Prototype" is accepted as an alias
 * for the service's default prototype. Create and update run validateCreateUpdate before the
 * private updateLdapUserPrototype applies the non-null DTO fields. Reads go through convertToDto,
 * which maps the role string to a UserPermission, and deletion refuses prototypes that a user
 * still references.
 */
package com.fendenex.environet.niagara.admin.svc;

import com.fendenex.common.UserPermission;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.system.svc.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.web.BWebProfileConfig;

public class LdapUserPrototypeService
{
    /**
     * Alias for the default prototype. getUserPrototypeCaseSensitive matches it exactly, while
     * validation rejects it as a new name ignoring case.
     */
    public static final String DEFAULT_PROTOTYPE_DISPLAY_NAME = "Default Prototype";
    /**
     * Slot name of the default prototype, compared against component names so that prototype is
     * never renamed or put through the name checks.
     */
    public static final String DEFAULT_PROTOTYPE_NAME = "defaultPrototype";

    /**
     * Throwing keeps the class from being instantiated, even through reflection.
     */
    private LdapUserPrototypeService() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Converts every prototype, including the default, then lets Query.executeQuery filter and
     * order the list in memory.
     */
    public static QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(Query query, Context context)
    {
        List<LdapUserPrototypeDto> ldapUserPrototypeDtoList = new ArrayList<>();

        BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
        BUserPrototypes userPrototypes = userService.getUserPrototypes();
        BComponent[] prototypeComponents = userPrototypes.getPrototypes();

        for (BComponent prototype : prototypeComponents)
        {
            ldapUserPrototypeDtoList.add(convertToDto(prototype, context));
        }

        return Query.executeQuery(query, ldapUserPrototypeDtoList);
    }

    /**
     * Throws EntityNotFoundException when the name, matched with case, finds no BUser.
     */
    public static LdapUserPrototypeDto getLdapUserPrototype(String prototypeName, Context context)
    {
        BUser userPrototype = getUserPrototypeCaseSensitive(prototypeName);

        if (userPrototype == null)
        {
            throw new EntityNotFoundException("A user prototype with the prototypeName '" + prototypeName + "' was not found.");
        }

        return convertToDto(userPrototype, context);
    }

    /**
     * New prototypes start as a copy of the default prototype with no expiry and the LDAP
     * authentication scheme name, then take the DTO's fields. The input DTO is returned as given,
     * not re-read from the stored copy.
     */
    public static LdapUserPrototypeDto createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto)
    {
        validateCreateUpdate(ldapUserPrototypeDto, null);

        BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
        BUserPrototypes userPrototypes = userService.getUserPrototypes();

        BUser defaultPrototype = userPrototypes.getDefaultPrototype();
        BUser createdUserPrototype = (BUser)defaultPrototype.newCopy();
        createdUserPrototype.setExpiration(BAbsTime.END_OF_TIME);
        createdUserPrototype.setAuthenticationSchemeName("LDAP");

        // Runs while the copy is still detached. The add below is what gives it its escaped slot
        // name.
        updateLdapUserPrototype(createdUserPrototype, ldapUserPrototypeDto);

        userPrototypes.add(SlotPath.escape(ldapUserPrototypeDto.getPrototypeName()), createdUserPrototype);

        return ldapUserPrototypeDto;
    }

    /**
     * Validates against the existing prototype, so keeping its current name is not reported as a
     * duplicate. It then applies the template and returns the stored state rather than the
     * template.
     */
    public static LdapUserPrototypeDto updateLdapUserPrototype(String prototypeName, LdapUserPrototypeDto ldapUserPrototypeDtoTemplate, Context context)
    {
        BUser userPrototype = getUserPrototypeCaseSensitive(prototypeName);

        if (userPrototype == null)
        {
            throw new EntityNotFoundException("Could not find a user prototype with prototypeName " + prototypeName);
        }

        validateCreateUpdate(ldapUserPrototypeDtoTemplate, userPrototype);

        updateLdapUserPrototype(userPrototype, ldapUserPrototypeDtoTemplate);

        return convertToDto(userPrototype, context);
    }

    /**
     * Applies only the non-null template fields. A blank template name, a nameless component or
     * the default prototype leaves the name alone. Otherwise the slot is renamed whenever the
     * escaped new name differs, case included.
     */
    private static void updateLdapUserPrototype(BUser userPrototype, LdapUserPrototypeDto ldapUserPrototypeDtoTemplate)
    {
        if (userPrototype.getName() != null && !DEFAULT_PROTOTYPE_NAME.equals(userPrototype.getName())
                && !StringUtils.isNullOrBlank(ldapUserPrototypeDtoTemplate.getPrototypeName())
                && !userPrototype.getName().equals(SlotPath.escape(ldapUserPrototypeDtoTemplate.getPrototypeName())))
        {
            BComponent parent = (BComponent) userPrototype.getParent().getParentComponent();
            parent.rename(parent.getProperty(userPrototype.getName()), SlotPath.escape(ldapUserPrototypeDtoTemplate.getPrototypeName()));
        }

        // Auto-logoff settings are written only when the prototype holds a BWebProfileConfig under
        // this slot name. Without one, both logoff fields in the template are silently ignored.
        BWebProfileConfig webProfileConfig = (BWebProfileConfig) userPrototype.get("web_WebProfileConfig");

        if (webProfileConfig != null)
        {
            if (ldapUserPrototypeDtoTemplate.getAutoLogoffEnabled() != null)
            {
                userPrototype.getAutoLogoffSettings().setAutoLogoffEnabled(ldapUserPrototypeDtoTemplate.getAutoLogoffEnabled());
            }

            if (ldapUserPrototypeDtoTemplate.getAutoLogoffPeriod() != null)
            {
                userPrototype.getAutoLogoffSettings().setAutoLogoffPeriod(BRelTime.make(ldapUserPrototypeDtoTemplate.getAutoLogoffPeriod()));
            }
        }

        if (ldapUserPrototypeDtoTemplate.getEnabled() != null)
        {
            userPrototype.setEnabled(ldapUserPrototypeDtoTemplate.getEnabled());
        }

        if (ldapUserPrototypeDtoTemplate.getExpiration() != null)
        {
            // The Date is stored as an absolute time from its epoch milliseconds; convertToDto
            // reverses this.
            userPrototype.setExpiration(BAbsTime.make(ldapUserPrototypeDtoTemplate.getExpiration().getTime()));
        }

        if (ldapUserPrototypeDtoTemplate.getUserPermission() != null)
        {
            // validateCreateUpdate has already rejected permissions that map to no role, so the
            // lookup here returns a role.
            userPrototype.setRoles(UserService.getUserRoleFromPermissions(ldapUserPrototypeDtoTemplate.getUserPermission()).getRoleIdentifier());
        }
    }

    /**
     * Deletes each prototype the query matches, one at a time. A failure is recorded against that
     * prototype's name and the loop goes on, so numberMatched can exceed numberProcessed. The
     * names passed to deletion are the display names produced by convertToDto.
     */
    public static BatchResultDto deleteLdapUserPrototypes(Query query, Context context)
    {
        BatchResultDto batchResultDto = new BatchResultDto();

        QueryResult<LdapUserPrototypeDto> queryResult = getLdapUserPrototypes(query, context);

        List<LdapUserPrototypeDto> ldapUserPrototypeDtoList = queryResult.getResults();
        batchResultDto.setNumberMatched(ldapUserPrototypeDtoList.size());

        for (LdapUserPrototypeDto ldapUserPrototypeDto : ldapUserPrototypeDtoList)
        {
            try
            {
                deleteLdapUserPrototype(ldapUserPrototypeDto.getPrototypeName());
                batchResultDto.increaseNumberProcessed();
                batchResultDto.getResults().add(ldapUserPrototypeDto);
            }
            catch (Exception e)
            {
                batchResultDto.addErrorMessage(ldapUserPrototypeDto.getPrototypeName(),
                        ldapUserPrototypeDto.getPrototypeName(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    /**
     * Existence is checked before use, so an unknown name gives EntityNotFoundException rather
     * than the in-use error.
     */
    public static void deleteLdapUserPrototype(String prototypeName)
    {
        BUser existingUserPrototype = getUserPrototypeCaseSensitive(prototypeName);

        if (existingUserPrototype == null)
        {
            throw new EntityNotFoundException("Could not find a user prototype with prototypeName '" + prototypeName + "' to delete.");
        }

        if (isPrototypeUsed(prototypeName))
        {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_INUSE_CANNOT_BE_DELETED);
        }

        // Removal goes through the component returned by getParent().getParentComponent(), the
        // same route the rename in updateLdapUserPrototype takes.
        BComponent userPrototypeParent = (BComponent) existingUserPrototype.getParent().getParentComponent();

        userPrototypeParent.remove(existingUserPrototype);
    }

    /**
     * Compares the escaped name with each user's prototypeName, case included, and stops at the
     * first match. If the user service is missing, the error is logged and the prototype counts as
     * unused.
     */
    private static boolean isPrototypeUsed(String prototypeName)
    {
        try
        {
            BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
            BUser[] allUsers = userService.getUsers();

            // user Prototype name will have escape character
            String escapedPrototypeName = SlotPath.escape(prototypeName);
            for (int i = 0; i < allUsers.length; i++)
            {
                BUser user = allUsers[i];

                // LDAP user/prototype names are case-sensitive.
                if (user.getPrototypeName() != null && escapedPrototypeName.equals(user.getPrototypeName()))
                {
                    return true;
                }
            }
            return false;
        }
        catch (ServiceNotFoundException e)
        {
            EnvironetLogging.coreError("Cannot find User Service", e);
        }

        return false;
    }

    /**
     * A null userPrototype means create, which requires both a name and a permission. The name
     * checks run when a name is given and the prototype is new, or is a non-default one whose
     * unescaped name differs ignoring case. For example, renaming Ops to ops skips them. The
     * reserved alias is rejected ignoring case, but the clash check with existing prototypes is
     * case-sensitive.
     */
    private static void validateCreateUpdate(LdapUserPrototypeDto ldapUserPrototypeDtoTemplate, BUser userPrototype)
    {
        if (userPrototype == null)
        {
            if (StringUtils.isNullOrBlank(ldapUserPrototypeDtoTemplate.getPrototypeName()))
            {
                throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_MISSING_PROTOTYPE_NAME);
            }

            if (ldapUserPrototypeDtoTemplate.getUserPermission() == null)
            {
                throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_PERMISSIONS);
            }
        }

        if (!StringUtils.isNullOrBlank(ldapUserPrototypeDtoTemplate.getPrototypeName()))
        {
            if  (userPrototype == null || 
                 (
                    !DEFAULT_PROTOTYPE_NAME.equals(userPrototype.getName()) && 
                    !ldapUserPrototypeDtoTemplate.getPrototypeName().equalsIgnoreCase(SlotPath.unescape(userPrototype.getName()))
                 )) 
            {
                if (DEFAULT_PROTOTYPE_DISPLAY_NAME.equalsIgnoreCase(ldapUserPrototypeDtoTemplate.getPrototypeName()))
                {
                    throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_RESERVED_USERNAME,
                        ldapUserPrototypeDtoTemplate.getPrototypeName());
                }

                if (getUserPrototypeCaseSensitive(ldapUserPrototypeDtoTemplate.getPrototypeName()) != null)
                {
                    throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NAME_EXISTS,
                            ldapUserPrototypeDtoTemplate.getPrototypeName());
                }
            }
        }

        if (ldapUserPrototypeDtoTemplate.getUserPermission() != null)
        {
            // On create and update alike, a permission is accepted only if UserService can map it
            // to a role.
            if (UserService.getUserRoleFromPermissions(ldapUserPrototypeDtoTemplate.getUserPermission()) == null)
            {
                throw new InvalidParameterException(MessageKeys.USER_INVALID_PERMISSIONS,
                        ldapUserPrototypeDtoTemplate.getUserPermission().name());
            }
        }
    }

    /**
     * Returns the default prototype for the exact alias, otherwise the slot under the escaped
     * name. A missing slot or a value that is not a BUser yields null. A missing user service is
     * logged and also yields null.
     */
    private static BUser getUserPrototypeCaseSensitive(String prototypeName)
    {
        BUser user = null;

        try
        {
            BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
            BUserPrototypes prototypes = userService.getUserPrototypes();
            BValue prototypeValue;

            if (DEFAULT_PROTOTYPE_DISPLAY_NAME.equals(prototypeName))
            {
                prototypeValue = prototypes.getDefaultPrototype();
            }
            else
            {
                prototypeValue = prototypes.get(SlotPath.escape(prototypeName));
            }

            if (prototypeValue instanceof BUser)
            {
                user = (BUser) prototypeValue;
            }
        }
        catch (ServiceNotFoundException e)
        {
            EnvironetLogging.coreError("Cannot find User Service", e);
        }

        return user;
    }

    /**
     * A component that is not a BUser yields a DTO with every field unset. The name used is the
     * display name in the given context, not the slot name.
     */
    private static LdapUserPrototypeDto convertToDto(BComponent userPrototypeComponent, Context context)
    {
        LdapUserPrototypeDto ldapUserPrototypeDto = new LdapUserPrototypeDto();

        if (userPrototypeComponent instanceof BUser)
        {
            BUser userPrototype = (BUser)userPrototypeComponent;

            ldapUserPrototypeDto.setEnabled(userPrototype.getEnabled());
            ldapUserPrototypeDto.setPrototypeName(userPrototype.getDisplayName(context));
            ldapUserPrototypeDto.setAutoLogoffEnabled(userPrototype.getAutoLogoffSettings().getAutoLogoffEnabled());
            ldapUserPrototypeDto.setAutoLogoffPeriod(userPrototype.getAutoLogoffSettings().getAutoLogoffPeriod().getMillis());
            ldapUserPrototypeDto.setExpiration(new Date(userPrototype.getExpiration().getMillis()));

            // Roles map by exact match after trimming: admin to READ_WRITE, readAck to READ_ACK.
            // Anything else, such as an empty string or "admin,readAck", becomes READ_ONLY.
            String userRole = userPrototype.getRoles().trim();

            if ("admin".equals(userRole))
            {
                ldapUserPrototypeDto.setUserPermission(UserPermission.READ_WRITE);
            }
            else if ("readAck".equals(userRole))
            {
                ldapUserPrototypeDto.setUserPermission(UserPermission.READ_ACK);
            }
            else
            {
                ldapUserPrototypeDto.setUserPermission(UserPermission.READ_ONLY);
            }
        }

        return ldapUserPrototypeDto;
    }
}
