/*
 * Manages contacts: it converts between ContactEntity and ContactDto, checks names, runs each
 * database step inside HibernateTransactionManager, and imports and exports CSV. The name acts as
 * the business key, so create and update reject a blank name or one held by another contact, and
 * CSV import matches rows to existing contacts by name. Create, update, export and import
 * synchronize on the service instance, so a name check and the write that follows cannot
 * interleave with another of these calls on the same instance. Create and update end with a fresh
 * read in a separate transaction call. Query filtering and paging run in memory over the full list
 * of contacts loaded from the DAO.
 */
package com.fendenex.environet.evo.contacts.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.data.HibernateContactDao;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ContactService {

    private final ContactCsvParser contactCsvParser;
    private final TemplateChangesService templateChangesSvc;
    private final HibernateContactDao hibernateContactDao;

    /**
     * A null DTO passes without a check; otherwise the check runs on the DTO's ID.
     */
    public void validateExists(final ContactDto contactDto) {
        if (contactDto != null) {
            validateExists(contactDto.getId());
        }
    }

    /**
     * Only a non-blank ID is looked up. If it is missing, InvalidParameterException is thrown with
     * the ID as its argument.
     */
    public void validateExists(final String contactId) {
        // It is OK for the contact ID to be null or an empty string. That is a valid default value.
        if (!StringUtils.isNullOrBlank(contactId) && !contactExists(contactId)) {
            throw new InvalidParameterException(MessageKeys.CONTACT_ID_NOT_FOUND, contactId);
        }
    }

    /**
     * Runs the existence query in its own transaction call.
     */
    private boolean contactExists(final String contactId) {
        return HibernateTransactionManager.executeAndReturn(em ->
            hibernateContactDao.existsById(contactId, em));
    }

    /**
     * If the contact name isn't null/blank, looks up the contact ID for that name and sets it on the passed in contactDto.
     * If the lookup fails, throws an InvalidParameterException.
     */
    public void setContactIdFromNameLookup(final ContactDto contactDto,
                                           final CaseInsensitiveMap<String, String> contactNameToIdMap) {
        // A null DTO or a blank name leaves the DTO unchanged. A name with no entry in the map, or
        // one mapped to a blank ID, fails instead of being left unresolved.
        if (contactDto != null && !StringUtils.isNullOrBlank(contactDto.getName())) {
            String contactId = contactNameToIdMap.get(contactDto.getName());
            if (StringUtils.isNullOrBlank(contactId)) {
                throw new InvalidParameterException(MessageKeys.CONTACT_NAME_NOT_FOUND, contactDto.getName());
            }
            contactDto.setId(contactId);
        }
    }

    /**
     * Gets a map of contact name to contact ID, with the names being case-insensitive for matching purposes.
     */
    public CaseInsensitiveMap<String, String> getContactNameToIdMap() {
        // The keys are contact names, despite the variable's name. If the DAO returns no contacts
        // the map stays empty and is never null.
        final CaseInsensitiveMap<String, String> contactPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<ContactEntity> contactEntities = hibernateContactDao.find(em);
            if (CollectionUtils.isNotEmpty(contactEntities)) {
                contactEntities.forEach(contactEntity -> contactPathToIdMap.put(contactEntity.getName(), contactEntity.getId()));
            }
        });
        return contactPathToIdMap;
    }

    /**
     * Returns null for a null entity. Shared base fields are copied by BeanMappingUtils, then the
     * four contact fields are copied one by one.
     */
    public ContactDto convertToDto(ContactEntity contactEntity) {
        ContactDto contactDto = null;
        if (contactEntity != null) {
            contactDto = new ContactDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(contactEntity, contactDto);
            contactDto.setName(contactEntity.getName());
            contactDto.setCompany(contactEntity.getCompany());
            contactDto.setPhone(contactEntity.getPhone());
            contactDto.setEmail(contactEntity.getEmail());
        }
        return contactDto;
    }

    /**
     * The mapping for an existing entity runs first, so the version check and the updated fields
     * also apply to a new entity; the created fields are set after that.
     */
    public ContactEntity convertToNewEntity(final ContactDto contactDto) {
        ContactEntity contactEntity = null;
        if (contactDto != null) {
            contactEntity = new ContactEntity();
            convertToExistingEntity(contactDto, contactEntity);
            BeanMappingUtils.setDefaultCreatedFields(contactEntity);
        }
        return contactEntity;
    }

    public void convertToExistingEntity(final ContactDto contactDto, final ContactEntity contactEntity) {
        if (contactDto != null) {
            // The version check runs before any field is written, so if it throws, the entity is
            // left as it was. A null DTO leaves the entity untouched.
            OptimisticLockingHelper.validateVersion(contactDto, contactEntity);
            BeanMappingUtils.setDefaultUpdatedFields(contactEntity);
            contactEntity.setName(contactDto.getName());
            contactEntity.setCompany(contactDto.getCompany());
            contactEntity.setPhone(contactDto.getPhone());
            contactEntity.setEmail(contactDto.getEmail());
        }
    }

    /**
     * Creates a new contact. Note that this is synchronized so if called from multiple threads,
     * contacts won't be created twice.
     */
    public ContactDto createContact(final ContactDto contactDto) {
        String contactId;
        // The lock covers both the duplicate-name check and the insert, so two concurrent creates
        // of the same name on this instance cannot both pass validation.
        synchronized (this) {
            contactId = HibernateTransactionManager.executeAndReturn(em -> {
                validateCreateUpdate(contactDto, false, em);
                ContactEntity contactEntity = convertToNewEntity(contactDto);
                hibernateContactDao.create(contactEntity, em);
                return contactEntity.getId();
            });
        }
        // The re-read runs outside the lock in its own transaction and returns the stored state,
        // including any generated ID.
        return getContact(contactId);
    }

    public QueryResult<ContactDto> getContacts(final Query query) {
        // Every contact is loaded and converted; the query is applied only afterwards, in memory,
        // to this list.
        List<ContactDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ContactDto> contactDtos = new ArrayList<>();
            List<ContactEntity> contactEntities = hibernateContactDao.find(em);
            if (CollectionUtils.isNotEmpty(contactEntities)) {
                for (ContactEntity contactEntity : contactEntities) {
                    ContactDto contactDto = convertToDto(contactEntity);
                    contactDtos.add(contactDto);
                }
            }
            return contactDtos;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns null when no entity has the ID, and callers treat that as not found.
     */
    public ContactDto getContact(final String id) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ContactDto contactDto = null;
            ContactEntity contactEntity = hibernateContactDao.findById(id, em);
            if (contactEntity != null) {
                contactDto = convertToDto(contactEntity);
            }
            return contactDto;
        });
    }

    /**
     * Used by CSV import to match an incoming row to an existing contact by name.
     */
    private ContactDto getContactByName(final String contactName) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ContactDto contactDto = null;
            ContactEntity contactEntity = hibernateContactDao.findByName(contactName, em);
            if (contactEntity != null) {
                contactDto = convertToDto(contactEntity);
            }
            return contactDto;
        });
    }

    public ContactDto updateContact(final ContactDto contactDto) {
        synchronized (this) {
            // Validation passes true for isUpdate, so a contact can keep its own name while still
            // being blocked from taking another contact's name.
            HibernateTransactionManager.execute(em -> {
                // Validate the contact DTO:
                validateCreateUpdate(contactDto, true, em);

                // Make sure we found an existing contact record to update:
                ContactEntity contactEntity = hibernateContactDao.findById(contactDto.getId(), em);
                if (contactEntity == null) {
                    // A missing record is reported here as an invalid parameter that carries the
                    // ID, not as a null return.
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, contactDto.getId());
                }

                // Apply the update to the existing contact record:
                convertToExistingEntity(contactDto, contactEntity);
                hibernateContactDao.update(contactEntity, em);
            });
        }
        // The re-read after the lock returns the state as stored.
        return getContact(contactDto.getId());
    }

    /**
     * Deletes by ID in its own transaction call, with no existence check before it.
     */
    public void deleteContact(final String contactId) {
        HibernateTransactionManager.execute(em ->
            hibernateContactDao.delete(contactId, em));
    }

    public BatchResultDto deleteContacts(final Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        // A filter is required, so a request with no filter cannot delete every contact.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        } else {
            // numberMatched is the query's total count, and each match is then deleted in its own
            // transaction call.
            QueryResult<ContactDto> queryResult = getContacts(query);
            batchResultDto.setNumberMatched(queryResult.getTotalCount());
            for (ContactDto contactDto : queryResult.getResults()) {
                try {
                    this.deleteContact(contactDto.getId());
                    batchResultDto.increaseNumberProcessed();
                } catch (Exception e) {
                    batchResultDto.addErrorMessage(String.valueOf(contactDto.getId()), contactDto.getName(), e.getMessage());
                }
            }
            return batchResultDto;
        }
    }

    /**
     * Returns a String containing a CSV representation of all the contacts that match the
     * given query.
     */
    public String exportToCsv(final Query query)
            throws IOException {
        List<ContactDto> contactDtos;
        // Only the read happens under the lock; CSV conversion runs after it is released.
        synchronized (this) {
            contactDtos = getContacts(query).getResults();
        }
        return contactCsvParser.convertToCsv(contactDtos);
    }

    /**
     * Parses csv and creates or updates contacts
     *
     * @param csv contains CSV representation of contacts
     * @return the number of matched and processed rows, and a list of errors
     */
    public BatchResultDto importFromCsv(final String csv, final boolean updateExisting)
            throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        // The lock is held for the whole import. createContact and updateContact lock the same
        // monitor again, which is allowed because Java monitors are reentrant.
        synchronized (this) {
            CommonCsvParser.CsvParseResult<ContactDto> parseResult =
                contactCsvParser.parseCsv(csv);
            // numberMatched counts every parsed row, including rows that failed to parse, while
            // numProcessed counts only rows that were saved.
            batchResultDto.setNumberMatched(parseResult.getRows().size());
            int numProcessed = 0;
            for (CommonCsvParser.CsvParseResult.Row<ContactDto> row : parseResult.getRows()) {
                ContactDto contactDto = row.getDto();
                try {
                    // A row that failed to parse is reported under its row label with the parser's
                    // message and skipped, so it is not counted.
                    if (row.failed()) {
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                        continue;
                    }
                    // Validate the incoming contactDto
                    if (contactDto == null) {
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                    }
                    if (StringUtils.isNullOrBlank(contactDto.getName())) {
                        throw new InvalidParameterException(MessageKeys.CONTACT_MISSING_NAME);
                    }
                    // The name lookup runs in its own transaction before create or update.
                    // createContact and updateContact check for a duplicate name again.
                    ContactDto existingDto = getContactByName(contactDto.getName());

                    if (existingDto != null && !updateExisting) {
                        throw new InvalidParameterException(MessageKeys.CONTACT_ALREADY_EXISTS);
                    }
                    // Template changes are applied to the existing DTO, so it keeps its stored ID
                    // and version and updateContact targets that record.
                    if (existingDto != null) {
                        applyTemplateChanges(existingDto, contactDto);
                        updateContact(existingDto);
                    } else {
                        createContact(contactDto);
                    }
                    numProcessed++;
                } catch (Exception ex) {
                    // Some exceptions have no localized message; in that case a generic localized
                    // "unknown error" text is used, so each failed row still gets a message.
                    String errorMessage = ex.getLocalizedMessage() ==
                            null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) :
                            ex.getLocalizedMessage();
                    batchResultDto.addErrorMessage(null,  LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                    EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                }
            }
            batchResultDto.setNumberProcessed(numProcessed);
        }
        return batchResultDto;
    }

    /**
     * Each template field goes to templateChangesSvc together with the matching setter on
     * contactDto; that service decides whether the value is written.
     */
    private void applyTemplateChanges(final ContactDto contactDto, final ContactDto template) {
        if (contactDto != null && template != null) {
            templateChangesSvc.setValue(template.getName(), contactDto::setName);
            templateChangesSvc.setValue(template.getCompany(), contactDto::setCompany);
            templateChangesSvc.setValue(template.getPhone(), contactDto::setPhone);
            templateChangesSvc.setValue(template.getEmail(), contactDto::setEmail);
        }
    }

    /**
     * A null DTO passes unchecked. The duplicate check runs in the caller's transaction through
     * the EntityManager that is passed in.
     */
    private void validateCreateUpdate(final ContactDto contactDto, final boolean isUpdate, final EntityManager em) {
        if (contactDto != null) {
            // Verify the name is provided:
            if (StringUtils.isNullOrBlank(contactDto.getName())) {
                throw new InvalidParameterException(MessageKeys.CONTACT_MISSING_NAME);
            }

            // Verify the name is not already in use:
            final ContactEntity existingContactEntity =
                    hibernateContactDao.findByName(contactDto.getName(), em);
            // For example, creating "Acme" while "Acme" exists fails. Updating contact 7 to "Acme"
            // passes when findByName returns contact 7 and fails when it returns contact 9.
            if (existingContactEntity != null &&
                    (!isUpdate || !existingContactEntity.getId().equals(contactDto.getId()))) {
                throw new InvalidParameterException(
                        MessageKeys.CONTACT_DUPLICATE_NAME, (Object)contactDto.getName());
            }
        }
    }
}
