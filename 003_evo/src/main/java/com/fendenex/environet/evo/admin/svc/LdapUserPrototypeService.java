package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.data.LdapUserPrototypeDao;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Handles all the business logic and exception handling for ldap_user_prototypes.
 */

@Service
@AllArgsConstructor
public class LdapUserPrototypeService {
    /**
     * Reference to interface implementation
     */
    private final LdapUserPrototypeDao ldapUserPrototypeDao;

    /**
     * "Default Prototype" can be updated but it cannot be deleted, so this constant is used
     * in deleteLdapUserPrototypes and deleteLdapUserPrototype
     */
    private final static String DEFAULT_PROTOTYPE_NAME = "Default Prototype";

    /**
     * Gets LDAP User Prototypes using the provided query.
     *
     * @return query result
     */
    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(Query query) {
        return this.ldapUserPrototypeDao.getLdapUserPrototypes(query);
    }

    /**
     * Returns LDAP User Prototype with given name.
     *
     * @return LDAP User Prototype resultDto
     */
    public LdapUserPrototypeDto getLdapUserPrototype(final String prototypeName) {
        return ldapUserPrototypeDao.getLdapUserPrototype(prototypeName);
    }

    /**
     * Update LDAP User Prototype.
     *
     * @return User Prototype result
     */
    public LdapUserPrototypeDto updateLdapUserPrototype(final String prototypeName, LdapUserPrototypeDto ldapUserPrototypeDto) {
        return ldapUserPrototypeDao.updateLdapUserPrototype(prototypeName, ldapUserPrototypeDto);
    }

    /**
     * Updates selected LDAP User Prototypes according to the provided template.
     *
     * @return resultDto
     */
    public BatchResultDto updateLdapUserPrototypes(final LdapUserPrototypeDto ldapUserPrototypeDto, final Query query) {

        // Counters start at zero and only grow inside the loop below, so an empty match set
        // returns a result with nothing processed and no errors.
        BatchResultDto result = new BatchResultDto();

        if (ldapUserPrototypeDto == null) {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }

        // A null filter is rejected so a batch update can never fall through to every prototype at
        // once.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // TODO consider going prototypes one by one so that we can avoid memory issues for really large lists
        final QueryResult<LdapUserPrototypeDto> queryResult = getLdapUserPrototypes(query);
        // The matched count comes from the query's total count, which can differ from the number
        // of rows actually walked below.
        result.setNumberMatched(queryResult.getTotalCount());

        for (final LdapUserPrototypeDto ldapUserPrototypeDtoToUpdate : queryResult.getResults()) {
            try {

                // This call also writes the current prototype's name into the shared template, so
                // the update below is keyed by the prototype being visited on this pass.
                applyTemplateChangesToUserPrototype(ldapUserPrototypeDtoToUpdate, ldapUserPrototypeDto);
                // The template object, not the merged copy, is sent to the DAO, so template fields
                // that are null go to the DAO as null.
                updateLdapUserPrototype(ldapUserPrototypeDto.getPrototypeName(), ldapUserPrototypeDto);
                result.increaseNumberProcessed();

            } catch (Exception e) {

                // One failing prototype is recorded and the loop carries on, so a batch may finish
                // partly applied; the name is passed through String.valueOf so a null name becomes
                // the text "null" as the key.
                result.addErrorMessage(
                        String.valueOf(ldapUserPrototypeDtoToUpdate.getPrototypeName()),
                        ldapUserPrototypeDtoToUpdate.getPrototypeName(),
                        e.getMessage());

            }
        }

        return result;
    }

    /**
     * Creates LdapUserPrototype.
     *
     * @return Created LdapUserPrototypeDto
     */
    public LdapUserPrototypeDto createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto) {

        // A null return from the DAO is treated as a failed create rather than passed back to the
        // caller.
        final LdapUserPrototypeDto createdLdapUserPrototypeDto = ldapUserPrototypeDao.createLdapUserPrototype(ldapUserPrototypeDto);

        if (createdLdapUserPrototypeDto == null) {
            throw new DataSourceException("User Prototype could not be created in Niagara.");
        }

        return createdLdapUserPrototypeDto;
    }

    /**
     * Deletes all the LDAP User Prototypes matching the specified query.
     *
     * @param query Query used for retrieving the list of LDAP User Prototypes to be deleted.
     * @return result
     */
    public BatchResultDto deleteLdapUserPrototypes(final Query query) {

        // Every match is loaded first so the whole batch is refused before any row is deleted if
        // it includes the default prototype.
        final QueryResult<LdapUserPrototypeDto> queryResult = getLdapUserPrototypes(query);

        for (final LdapUserPrototypeDto ldapUserPrototypeDto : queryResult.getResults()) {

            // The default name is compared with equals on the constant, so a null prototype name
            // is simply skipped here.
            if (DEFAULT_PROTOTYPE_NAME.equals(ldapUserPrototypeDto.getPrototypeName())) {
                throw new InvalidParameterException(MessageKeys.LDAP_DEFAULT_USER_PROTOTYPE_CANNOT_BE_DELETED);
            }
        }

        // The delete runs the same query again, so rows that start matching between the check and
        // this call are not screened.
        return ldapUserPrototypeDao.deleteLdapUserPrototypes(query);
    }

    /**
     * Deletes a LDAP User Prototype by name.
     *
     * @param prototypeName User Prototype name.
     */
    public void deleteLdapUserPrototype(final String prototypeName) {

        // Only an exact, case-sensitive match on the name is blocked; a null name passes through
        // to the DAO.
        if (DEFAULT_PROTOTYPE_NAME.equals(prototypeName)) {
            throw new InvalidParameterException(MessageKeys.LDAP_DEFAULT_USER_PROTOTYPE_CANNOT_BE_DELETED);
        }

        ldapUserPrototypeDao.deleteLdapUserPrototype(prototypeName);
    }

    // For each editable field in LdapUserPrototypeDto that is not set (null) on the template
    // we will leave the current value.
    private void applyTemplateChangesToUserPrototype(final LdapUserPrototypeDto ldapUserPrototypeDtoToUpdate, final LdapUserPrototypeDto ldapUserPrototypeDtoTemplate) {

        // Either argument being null makes this a no-op rather than an error.
        if (ldapUserPrototypeDtoToUpdate == null || ldapUserPrototypeDtoTemplate == null) {
            return;
        }

        //TODO Name shouldn't be overwritten?
        ldapUserPrototypeDtoTemplate.setPrototypeName(ldapUserPrototypeDtoToUpdate.getPrototypeName());

        // Each field is copied only when the template sets it, so null means keep the current
        // value; for example, a template with only enabled set changes nothing else.
        if (ldapUserPrototypeDtoTemplate.getEnabled() != null) {
            ldapUserPrototypeDtoToUpdate.setEnabled(ldapUserPrototypeDtoTemplate.getEnabled());
        }

        if (ldapUserPrototypeDtoTemplate.getExpiration() != null) {
            ldapUserPrototypeDtoToUpdate.setExpiration(ldapUserPrototypeDtoTemplate.getExpiration());
        }

        if (ldapUserPrototypeDtoTemplate.getUserPermission() != null) {
            ldapUserPrototypeDtoToUpdate.setUserPermission(ldapUserPrototypeDtoTemplate.getUserPermission());
        }

        if (ldapUserPrototypeDtoTemplate.getAutoLogoffEnabled() != null) {
            ldapUserPrototypeDtoToUpdate.setAutoLogoffEnabled(ldapUserPrototypeDtoTemplate.getAutoLogoffEnabled());
        }

        if (ldapUserPrototypeDtoTemplate.getAutoLogoffPeriod() != null) {
            ldapUserPrototypeDtoToUpdate.setAutoLogoffPeriod(ldapUserPrototypeDtoTemplate.getAutoLogoffPeriod());
        }
    }
}
