/*
 * Manages alarm classes that are kept in two stores: a Hibernate table and Niagara. Reads come
 * from Niagara and are then filled in with the base entity fields held in Hibernate. Writes
 * validate and change the Hibernate entity inside a transaction callback and then forward the
 * change to Niagara from within that same callback. Create and update hold the lock on this
 * service instance. Deleting a class moves its points to the reserved default class and its device
 * traps to the reserved info class; neither reserved class can be deleted or renamed.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.data.HibernateAlarmClassDao;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmClassDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AlarmClassService {

    /**
     * Holds the stored entities and their base fields; the Niagara DAO supplies the alarm class
     * data returned to callers.
     */
    private final HibernateAlarmClassDao hibernateAlarmClassDao;

    private final NiagaraAlarmClassDao niagaraAlarmClassDao;

    /**
     * Used only by deleteAlarmClass, to move points off a class that is being removed.
     */
    @Lazy
    private final PointService pointService;

    /**
     * Used only by deleteAlarmClass, to move device trap alarm classes off a class that is being
     * removed.
     */
    @Lazy
    private final DeviceService deviceService;

    /**
     * Reserved id that points fall back to; delete and validation compare it ignoring case, so
     * "DEFAULTALARMCLASS" is also protected.
     */
    final static String DEFAULT_ALARM_ID = "defaultAlarmClass";
    private final static String DEFAULT_ALARM_NAME = "Default Alarm Class";

    /**
     * Reserved id that device traps fall back to; here the id and the display name are the same
     * string.
     */
    public final static String INFO_ALARM_ID = "Info Alarm Class";
    public final static String INFO_ALARM_NAME = "Info Alarm Class";

    /**
     * Niagara supplies the results. The Hibernate enrichment is skipped when the result is null or
     * empty, so a null result is passed back unchanged.
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        QueryResult<AlarmClassDto> alarmClassQueryResult = niagaraAlarmClassDao.getAlarmClasses(query);
        if (alarmClassQueryResult != null && alarmClassQueryResult.getResults().size() > 0) {
            setEvoOnlyFieldsOnList(alarmClassQueryResult.getResults());
        }

        return alarmClassQueryResult;
    }

    /**
     * A null result from Niagara is returned without a Hibernate lookup.
     */
    public AlarmClassDto getAlarmClass(String alarmClassId) {
        AlarmClassDto alarmClass = niagaraAlarmClassDao.getAlarmClass(alarmClassId);
        if (alarmClass != null) {
            setEvoOnlyFields(alarmClass);
        }

        return alarmClass;
    }

    /**
     * Unlike getAlarmClass, this reads only the Hibernate table, so the result carries only the
     * base fields and the name. It throws not-found instead of returning null, and it locks the
     * same monitor as create and update.
     */
    public AlarmClassDto getAlarmClassByName(String name) {
        synchronized (this) {
            return HibernateTransactionManager.executeAndReturn(em -> {
                AlarmClassEntity existingAlarmClassEntity = hibernateAlarmClassDao.findByName(name, em);
                if (existingAlarmClassEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, name);
                }
                return convertToDto(existingAlarmClassEntity);
            });
        }
    }

    /**
     * Takes the caller's EntityManager so the check runs inside the caller's own transaction.
     */
    boolean alarmClassExists(String alarmClassId, EntityManager em) {
        final AlarmClassEntity alarmClass = hibernateAlarmClassDao.findById(alarmClassId, em);
        return alarmClass != null;
    }

    /**
     * Builds a DTO with only the id and name set; neither store is read.
     */
    AlarmClassDto getDefaultAlarmClassDto() {
        AlarmClassDto defaultAlarmClass = new AlarmClassDto();
        defaultAlarmClass.setId(DEFAULT_ALARM_ID);
        defaultAlarmClass.setName(DEFAULT_ALARM_NAME);
        return defaultAlarmClass;
    }

    public AlarmClassDto getInfoAlarmClassDto() {
        AlarmClassDto defaultAlarmClass = new AlarmClassDto();
        defaultAlarmClass.setId(INFO_ALARM_ID);
        defaultAlarmClass.setName(INFO_ALARM_NAME);
        return defaultAlarmClass;
    }

    /**
     * The id from the path chooses the stored entity, not the id in the body. The steps run in
     * order: validate, version check and name copy, Hibernate update, then the Niagara update,
     * whose response becomes the result.
     */
    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId) {

        if (alarmClassId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        AlarmClassDto updatedAlarmClass;
        synchronized (this) {
            updatedAlarmClass = HibernateTransactionManager.executeAndReturn(em -> {
                AlarmClassEntity existingAlarmClassEntity = hibernateAlarmClassDao.findById(alarmClassId, em);

                if (existingAlarmClassEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, alarmClassId);
                }

                validateCreateUpdate(alarmClassDto, existingAlarmClassEntity, em);

                //update the alarmClass
                convertToExistingEntity(alarmClassDto, existingAlarmClassEntity);
                hibernateAlarmClassDao.update(existingAlarmClassEntity, em);

                return niagaraAlarmClassDao.updateAlarmClass(alarmClassDto, alarmClassId);
            });
        }

        // Runs in its own transaction after the lock is released. It reloads the entity by the
        // returned id and copies the stored base fields onto Niagara's response.
        setEvoOnlyFields(updatedAlarmClass);
        return updatedAlarmClass;
    }

    /**
     * The Hibernate row is created first. Niagara then receives convertToDto of the created
     * entity, which carries only the stored base fields and the name, not the rest of the request
     * body.
     */
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass) {

        if (alarmClass == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }

        AlarmClassDto createdAlarmClassDto;
        synchronized (this) {
            createdAlarmClassDto = HibernateTransactionManager.executeAndReturn(em -> {
                // A null existing entity makes the reserved-id and duplicate-name checks always
                // run on create.
                validateCreateUpdate(alarmClass, null, em);

                AlarmClassEntity alarmClassEntity = convertToNewEntity(alarmClass);

                //create the alarmClassEntity
                AlarmClassEntity createdAlarmClassEntity = hibernateAlarmClassDao.create(alarmClassEntity, em);

                return niagaraAlarmClassDao.createAlarmClass(convertToDto(createdAlarmClassEntity));
            });
        }

        setEvoOnlyFields(createdAlarmClassDto);
        return createdAlarmClassDto;
    }

    /**
     * Unlike create and update, this method does not lock the service instance. Reserved ids are
     * rejected before any transaction opens.
     */
    public void deleteAlarmClass(String alarmClassId) {

        if (alarmClassId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        if (DEFAULT_ALARM_ID.equalsIgnoreCase(alarmClassId)) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_DELETE_DEFAULT, alarmClassId);
        }
        if (INFO_ALARM_ID.equalsIgnoreCase(alarmClassId)) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_DELETE_INFO, alarmClassId);
        }

        HibernateTransactionManager.execute(em -> {
            // These are references built from the ids alone; they are used as the old and new
            // values for the reassignments below.
            final AlarmClassEntity removedClass = BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, alarmClassId);
            final AlarmClassEntity defaultClass = BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_ID);
            final AlarmClassEntity infoClass = BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, INFO_ALARM_ID);

            // Both reassignments run before the row is deleted, so no point or device trap is left
            // pointing at the removed class.
            pointService.resetAlarmClassInTransaction(removedClass, defaultClass, em);
            deviceService.resetTrapAlarmClassInTransaction(removedClass, infoClass, em);

            // The Niagara delete comes last, after every Hibernate change in this transaction has
            // been made.
            hibernateAlarmClassDao.delete(alarmClassId, em);

            //send this call to Niagara
            niagaraAlarmClassDao.deleteAlarmClass(alarmClassId);
        });
    }


    /**
     * A query with no filter is rejected outright. Each matched class is deleted on its own, and a
     * failure is recorded without stopping the loop.
     */
    public BatchResultDto deleteAlarmClasses(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        } else {
            QueryResult<AlarmClassDto> queryResult = getAlarmClasses(query);
            // The total count may be larger than the page of results being deleted. For example,
            // if a filter matches three classes including the default one, numberMatched is 3,
            // numberProcessed is 2 and one error is recorded.
            batchResultDto.setNumberMatched(queryResult.getTotalCount());
            for (AlarmClassDto alarmClass : queryResult.getResults()) {
                try {
                    deleteAlarmClass(alarmClass.getId());
                    batchResultDto.increaseNumberProcessed();
                } catch (Exception e) {
                    batchResultDto.addErrorMessage(alarmClass.getId(), alarmClass.getName(), e.getMessage());
                }
            }
        }
        return batchResultDto;
    }

    /**
     * A null entity yields an empty DTO rather than null.
     */
    public AlarmClassDto convertToDto(AlarmClassEntity alarmClassEntity) {
        final AlarmClassDto alarmClassDto = new AlarmClassDto();

        if (alarmClassEntity != null) {
            BeanMappingUtils.convertBaseEntityToBaseDto(alarmClassEntity, alarmClassDto);
            alarmClassDto.setName(alarmClassEntity.getName());
        }

        return alarmClassDto;
    }

    /**
     * Sets the created fields first. convertToExistingEntity then also runs the version check and
     * sets the updated fields on the new entity.
     */
    private AlarmClassEntity convertToNewEntity(AlarmClassDto alarmClassDto) {
        final AlarmClassEntity alarmClassEntity = new AlarmClassEntity();
        BeanMappingUtils.setDefaultCreatedFields(alarmClassEntity);
        convertToExistingEntity(alarmClassDto, alarmClassEntity);
        return alarmClassEntity;
    }

    /**
     * Loads all the entities in one query. Collectors.toMap throws IllegalStateException if two
     * entities share an id. DTOs with no matching entity are left untouched.
     */
    private void setEvoOnlyFieldsOnList(List<AlarmClassDto> alarmClasses) {
        HibernateTransactionManager.execute(em -> {
            List<String> ids = alarmClasses.stream().map(BaseDto::getId).collect(Collectors.toList());
            List<AlarmClassEntity> alarmClassEntities = hibernateAlarmClassDao.findByIdList(ids, em);
            Map<String, AlarmClassEntity> idToEntityMap = alarmClassEntities.stream()
                    .collect(Collectors.toMap(BaseIdentifierEntity::getId, entity -> entity));

            for (AlarmClassDto alarmClassDto : alarmClasses) {
                AlarmClassEntity matchingEntity = idToEntityMap.get(alarmClassDto.getId());
                if (matchingEntity != null) {
                    BeanMappingUtils.convertBaseEntityToBaseDto(matchingEntity, alarmClassDto);
                }
            }
        });
    }

    /**
     * Looks up a single entity by the DTO's id and copies its base fields onto the DTO in place.
     */
    private void setEvoOnlyFields(AlarmClassDto alarmClassDto) {

        HibernateTransactionManager.execute(em -> {
            final AlarmClassEntity alarmClassEntity = hibernateAlarmClassDao
                    .findById(alarmClassDto.getId(), em);

            BeanMappingUtils.convertBaseEntityToBaseDto(alarmClassEntity, alarmClassDto);
        });
    }

    private void convertToExistingEntity(AlarmClassDto alarmClassDto, AlarmClassEntity existingEntity) {
        // The version check comes first, so a stale DTO is rejected before any field of the entity
        // changes.
        OptimisticLockingHelper.validateVersion(alarmClassDto, existingEntity);
        BeanMappingUtils.setDefaultUpdatedFields(existingEntity);

        existingEntity.setName(alarmClassDto.getName());
    }

    private void validateCreateUpdate(AlarmClassDto alarmClassDto, AlarmClassEntity existingEntity, EntityManager em) {
        // OK if we are going from same name to same name (ie. we a allowed to go from "foo" to "FOO" as long as matching id)
        if (existingEntity == null || !alarmClassDto.getName().equalsIgnoreCase(existingEntity.getName())) {
            // Reached only when the name changes, so saving the reserved classes under the same
            // name still works. On update the stored class decides, not the id in the body.
            String classId = existingEntity != null ? existingEntity.getId() : alarmClassDto.getId();
            // Uses the stored entity's id on update, so a body that claims another id cannot
            // rename a reserved class.
            if (DEFAULT_ALARM_ID.equalsIgnoreCase(classId)) {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_DEFAULT);
            }
            if (INFO_ALARM_ID.equalsIgnoreCase(classId)) {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_INFO);
            }
            // The DTO's id is passed along with the name to the duplicate check.
            if (hibernateAlarmClassDao.isDuplicateName(alarmClassDto.getName(), alarmClassDto.getId(), em)) {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_ALREADY_EXISTS, alarmClassDto.getName());
            }
        }
        // These recipient checks run on every create and update, whether or not the name changed.
        if (alarmClassDto.getRecipient() != null && StringUtils.isNullOrBlank(alarmClassDto.getRecipient().getName())) {
            throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_RECIPIENT_NAME);
        }

        if (recipientEmailContainsForbiddenCharacters(alarmClassDto.getRecipient())) {
            throw new InvalidParameterException(MessageKeys.INVALID_EMAIL);
        }
    }

    /**
     * Returns true at the first address that fails StringUtils.isValidEmail. It returns false for
     * a null recipient or an empty address list.
     */
    private static boolean recipientEmailContainsForbiddenCharacters(EmailRecipientDto recipient) {
        if (recipient != null) {
            if (!recipient.getEmailTos().isEmpty()) {
                for (EmailRecipientDto.EmailAddress emailAddress : recipient.getEmailTos()) {
                    if (!StringUtils.isValidEmail(emailAddress.getEmailAddress())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
