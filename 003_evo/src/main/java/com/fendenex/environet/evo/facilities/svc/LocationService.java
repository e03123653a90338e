/*
 * Manages locations (sites): creating, reading, updating and deleting them, and importing and
 * exporting them as CSV. Each database step runs inside a HibernateTransactionManager lambda that
 * supplies the EntityManager passed to the DAOs. Create, update, import and the export query all
 * synchronize on this service instance, so a name-uniqueness check and the write that follows
 * cannot interleave with another such call on the same instance. Renaming a location also patches
 * the Niagara components of the devices, racks and circuits in it. Private converters copy fields
 * between LocationDto and LocationEntity, and check the DTO's version before writing.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.HibernateLocationDao;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLoggerAspect;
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
import java.util.Map;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring bean; Lombok generates a constructor that takes every final field below, so each
 * collaborator is injected when the bean is built.
 */
@Service
@RequiredArgsConstructor
public class LocationService
{
   private final LocationCsvParser locationCsvParser;
   private final TemplateChangesService templateChangesSvc;
   private final HibernateLocationDao hibernateLocationDao;
   private final HibernateDeviceDao hibernateDeviceDao;
   private final HibernateGroupDao hibernateGroupDao;
   private final HibernateRackDao hibernateRackDao;

   @Lazy
   private final CircuitService circuitService;
   @Lazy
   private final ContactService contactService;
   @Lazy
   private final DeviceService deviceService;
   @Lazy
   private final NiagaraComponentService niagaraComponentService;
   @Lazy
   private final RackService rackService;
   @Lazy
   private final AuditLoggerAspect auditLogger;

   /**
    * Returns null only if the new row cannot be read back; validation failures surface as
    * InvalidParameterException thrown out of the transaction lambda.
    */
   public LocationDto createLocation(LocationDto locationDto)
   {
      String locationId;

      // NOTE: We synchronize here so that the name uniqueness check and the create happen together, preventing two
      // locations from being created with the same name at the same time.
      synchronized (this)
      {
         // Validation, conversion and insert share one transaction, so a duplicate name found by
         // validation aborts before anything is written.
         locationId = HibernateTransactionManager.executeAndReturn((em) -> {
            validateLocationCreateUpdate(locationDto, false, em);
            LocationEntity locationEntity = convertToNewEntity(locationDto);
            hibernateLocationDao.create(locationEntity, em);
            // The ID is read from the entity after the DAO create, so it is the ID the follow-up
            // read uses.
            return locationEntity.getId();
         });
      }

      // Re-reads in a fresh transaction outside the lock, so the returned DTO reflects what was
      // stored, including the created fields set during conversion.
      return getLocationById(locationId);
   }

   /**
    * A missing ID gives false rather than an exception.
    */
   public boolean locationExists(String locationId)
   {
      return HibernateTransactionManager.executeAndReturn((em) -> {
         boolean exists = false;

         LocationEntity locationEntity = hibernateLocationDao.findById(locationId, em);
         if (locationEntity != null)
            exists = true;
         return exists;
      });
   }

   /**
    * Returns null when no location has this ID, unlike getLocationEntityById, which throws.
    */
   public LocationDto getLocationById(String locationId)
   {
      return HibernateTransactionManager.executeAndReturn((em) -> {
         LocationDto locationDto = null;

         LocationEntity locationEntity = hibernateLocationDao.findById(locationId, em);
         if (locationEntity != null)
            locationDto = convertToDto(locationEntity, false);

         return locationDto;
      });
   }

   /**
    * Package-private; importFromCsv uses it to choose between creating and updating a row.
    */
   LocationDto getLocationByName(String locationName)
   {
      return HibernateTransactionManager.executeAndReturn((em) -> {
         LocationDto locationDto = null;

         LocationEntity locationEntity = hibernateLocationDao.findByName(locationName, em);
         if (locationEntity != null)
            locationDto = convertToDto(locationEntity, false);

         return locationDto;
      });
   }

   /**
    * Loads and fully converts every location, then filters, sorts and pages in memory through
    * Query.executeQuery, so the cost grows with the size of the whole table.
    */
   public QueryResult<LocationDto> getLocations(Query query)
   {
      List<LocationDto> dtos = HibernateTransactionManager.executeAndReturn((em) -> {
         List<LocationDto> locationDtoList = new ArrayList<>();

         List<LocationEntity> locationEntityList = hibernateLocationDao.find(em);
         for (LocationEntity locationEntity : locationEntityList)
         {
            LocationDto l = convertToDto(locationEntity, false);
            locationDtoList.add(l);
         }

         return locationDtoList;
      });

      // Apply query.
      return Query.executeQuery(query, dtos);
   }

   /**
    * A null DTO or blank name leaves the DTO unchanged. Otherwise the name must be in the map:
    * with {"lab a" -> "42"}, a DTO named "Lab A" gets ID "42", because the keys are
    * case-insensitive; an unknown name throws SITE_NAME_NOT_FOUND.
    */
   public void setLocationIdFromNameLookup(LocationDto locationDto,
         CaseInsensitiveMap<String, String> locationNameToIdMap)
   {
      if (locationDto != null && !StringUtils.isNullOrBlank(locationDto.getName()))
      {
         String locationId = locationNameToIdMap.get(locationDto.getName());

         if (StringUtils.isNullOrBlank(locationId))
            throw new InvalidParameterException(MessageKeys.SITE_NAME_NOT_FOUND,
                  locationDto.getName());

         locationDto.setId(locationId);
      }
   }

   /**
    * Keys are location names and values are IDs. If two names differ only by case, the later put
    * overwrites the earlier one. An empty table gives an empty map.
    */
   public CaseInsensitiveMap<String, String> getLocationNameToIdMap()
   {
      CaseInsensitiveMap<String, String> locationPathToIdMap = new CaseInsensitiveMap<>();
      HibernateTransactionManager.execute((em) -> {
         List<LocationEntity> locationEntities = hibernateLocationDao.find(em);
         if (CollectionUtils.isNotEmpty(locationEntities))
            locationEntities
                  .forEach(locationEntity -> locationPathToIdMap.put(locationEntity.getName(), locationEntity.getId()));
      });

      return locationPathToIdMap;
   }

   /**
    * Throws GENERAL_RECORD_NOT_FOUND when the ID is unknown; validation runs first, so a bad name
    * or contact is reported before that check.
    */
   public LocationDto updateLocation(LocationDto locationDto)
   {
      // NOTE: See NOTE in createLocation for why we synchronize here.
      synchronized (this)
      {
         HibernateTransactionManager.execute((em) -> {
            validateLocationCreateUpdate(locationDto, true, em);
            LocationEntity locationEntity = hibernateLocationDao.findById(locationDto.getId(), em);
            if (locationEntity == null)
               throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, locationDto.getId());

            // Must be computed before convertToExistingEntity, which overwrites the entity's name;
            // afterwards the two names would always match.
            boolean isComponentPatchNeeded = isNiagaraComponentPatchNeeded(locationDto, locationEntity);

            convertToExistingEntity(locationDto, locationEntity);
            // The component patch below uses the same EntityManager, so it takes part in this
            // update's transaction.
            hibernateLocationDao.update(locationEntity, em);

            // Patch associated Niagara Components (if needed).
            if (isComponentPatchNeeded)
               patchAssociatedNiagaraComponents(locationEntity, em);
         });
      }

      return getLocationById(locationDto.getId());
   }

   /**
    * Only a name change counts. For example, "Lab A" renamed to "Lab B" gives true, and an update
    * that keeps "Lab A" gives false. The DTO name is not null here because validation rejects
    * blank names first.
    */
   private boolean isNiagaraComponentPatchNeeded(LocationDto locationDto, LocationEntity locationEntity)
   {
      boolean patchNeeded = false;
      if (locationDto != null && locationEntity != null)
      {

         if (!locationDto.getName().equals(locationEntity.getName()))
            patchNeeded = true;
      }
      return patchNeeded;
   }

   /**
    * Patches all Niagara Components associated with the given location (devices, PDUs, and circuits). Called when the
    * location's name changes.
    * 
    * @param locationEntity
    */
   private void patchAssociatedNiagaraComponents(LocationEntity locationEntity, EntityManager em)
   {
      // All patched components.
      List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();

      /*
       * Go get all devices, PDUs, and circuits in this location.
       */
      componentsToPatch.addAll(deviceService.getNiagaraComponentDtosInLocation(locationEntity.getId(), em));
      // Racks are asked through RackService for their components in this location.
      componentsToPatch.addAll(rackService.getNiagaraComponentDtosInLocation(locationEntity.getId(), em));
      componentsToPatch.addAll(circuitService.getNiagaraComponentDtosInLocation(locationEntity.getId(), em));

      /*
       * Patch the components (but set all points to null to ensure they are not deleted).
       */
      if (CollectionUtils.isNotEmpty(componentsToPatch))
      {
         // These DTOs are changed in place before the patch call.
         componentsToPatch.forEach(componentDto -> {
            componentDto.setInputPoints(null);
            componentDto.setOutputPoints(null);
         });

         // Sends the combined list in one call; when the location has no devices, racks or
         // circuits, no patch call is made.
         niagaraComponentService.patchNiagaraComponents(componentsToPatch);
      }
   }

   /**
    * Each row is handled on its own: a failing row adds an error and processing moves on. Because
    * createLocation and updateLocation each run their own transaction, rows saved earlier stay
    * saved. Their nested synchronized blocks are fine because Java monitors are reentrant.
    * Example: 5 parsed rows, one parse failure and one existing name with updateExisting false
    * give numberMatched 5, numberProcessed 3 and two error messages.
    */
   public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException
   {
      BatchResultDto batchResultDto = new BatchResultDto();

      // NOTE: We synchronize here to prevent two locations from being created/updated with the same name at the same
      // time.
      synchronized (this)
      {
         // Parse the CSV data into a list of location DTOs.
         CommonCsvParser.CsvParseResult<LocationDto> parseResult = locationCsvParser.parseCsv(csv);
         // Counts every parsed row, including rows that failed parsing.
         batchResultDto.setNumberMatched(parseResult.getRows().size());

         // Counts only rows that were successfully created or updated.
         int numProcessed = 0;
         // The contact name map is fetched only when there are rows, and only once for the whole
         // import.
         if (!parseResult.getRows().isEmpty())
         {
            // Get a name > id map to allow easy lookup of associations by name.
            CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();

            // Parse rows one at a time...
            for (CommonCsvParser.CsvParseResult.Row<LocationDto> row : parseResult.getRows())
            {
               LocationDto locationDto = row.getDto();
               try
               {
                  // If this row is a fail row, handle it as such.
                  if (row.failed())
                  {
                     // The first argument is null because a failed row has no location ID.
                     batchResultDto.addErrorMessage(null,
                           // "Row 0"
                           LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),  
                           row.getMessage());  // whatever the error message is for that row
                     // Skips the increment, so parse failures never count as processed.
                     continue;
                  }

                  if (locationDto == null)
                     throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);

                  if (StringUtils.isNullOrBlank(locationDto.getName()))
                     throw new InvalidParameterException(MessageKeys.SITE_MISSING_NAME);

                  // Set ID on contact DTO.
                  contactService.setContactIdFromNameLookup(locationDto.getContact(), contactNameToIdMap);

                  // Create or update?
                  LocationDto existingDto = getLocationByName(locationDto.getName());
                  // An existing name with updateExisting false is a per-row error, not an abort of
                  // the import.
                  if (existingDto != null && !updateExisting)
                     throw new InvalidParameterException(MessageKeys.SITE_ALREADY_EXISTS);

                  if (existingDto != null)
                  {
                     // The CSV values are applied onto the stored DTO, so its ID and version are
                     // kept and the version check in convertToExistingEntity compares against the
                     // current record.
                     applyTemplateChanges(existingDto, locationDto);
                     updateLocation(existingDto);
                  }
                  else
                     createLocation(locationDto);

                  numProcessed++;
               }
               catch (Exception ex)
               {
                  // Add error message. Fall back to a generic message if the exception doesn't provide one.
                  String errorMessage = (ex.getLocalizedMessage() == null) ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR)
                        : ex.getLocalizedMessage();
                  // Unlike parse failures, this message falls back to a localized generic text
                  // when the exception has no message.
                  batchResultDto.addErrorMessage(null,
                        // "Row 0"
                        LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), 
                        // whatever the error message is for that row
                        errorMessage); 
                  EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
               }
            }
         }

         // Set after the loop even when no rows were parsed, giving 0.
         batchResultDto.setNumberProcessed(numProcessed);
      }

      return batchResultDto;
   }

   /**
    * Only the query runs under the lock, so it cannot see a half-finished import; the CSV
    * conversion runs after the lock is released.
    */
   public String exportToCsv(Query query) throws IOException
   {
      List<LocationDto> locationDtoList;

      // Get locations.
      synchronized (this)
      {
         QueryResult<LocationDto> queryResult = getLocations(query);
         locationDtoList = queryResult.getResults();
      }

      return locationCsvParser.convertToCsv(locationDtoList);
   }

   /**
    * Copies the template's fields onto locationDto through templateChangesSvc.setValue, which is
    * passed each target setter. The contact association is merged by BeanMappingUtils. Does
    * nothing if either DTO is null.
    */
   private void applyTemplateChanges(LocationDto locationDto, LocationDto template)
   {
      if (locationDto != null && template != null)
      {
         templateChangesSvc.setValue(template.getName(), locationDto::setName);
         templateChangesSvc.setValue(template.getDescription(), locationDto::setDescription);
         templateChangesSvc.setValue(template.getAddress(), locationDto::setAddress);
         templateChangesSvc.setValue(template.getCity(), locationDto::setCity);
         templateChangesSvc.setValue(template.getState(), locationDto::setState);
         templateChangesSvc.setValue(template.getZip(), locationDto::setZip);
         locationDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(locationDto.getContact(), template.getContact()));
      }
   }

   /**
    * The checks run in a fixed order: null DTO, blank name, slash, uniqueness, then contact. The
    * first one that fails decides the message.
    */
   private void validateLocationCreateUpdate(LocationDto locationDto, boolean isUpdate, EntityManager em)
   {
      if (locationDto == null)
         throw new InvalidParameterException(MessageKeys.SITE_NULL_DEFINITION);

      if (StringUtils.isNullOrBlank(locationDto.getName()))
         throw new InvalidParameterException(MessageKeys.SITE_MISSING_NAME);

      // Slashes are used as a delimiter in site paths.
      if (locationDto.getName().contains("/"))
         throw new InvalidParameterException(MessageKeys.SITE_INVALID_NAME);

      // Check name uniqueness. On update, the same name is allowed for the location itself.
      LocationEntity locationEntity = hibernateLocationDao.findByName(locationDto.getName(), em);
      // Example: creating "Lab A" when it exists fails. Updating location 7 and keeping the name
      // "Lab A" passes. Renaming location 7 to the name held by location 9 fails as a duplicate.
      if (locationEntity != null)
      {
         if (!isUpdate)
            throw new InvalidParameterException(MessageKeys.SITE_DUPLICATE_NAME, locationDto.getName());
         else if (!locationEntity.getId().equals(locationDto.getId()))
            throw new InvalidParameterException(MessageKeys.SITE_DUPLICATE_NAME, locationDto.getName());
      }

      // Check contact.
      contactService.validateExists(locationDto.getContact());
   }

   /**
    * An unknown ID does nothing and throws nothing. Associations are checked in the order racks,
    * devices, groups, so when several exist, the rack message is the one reported.
    */
   public void deleteLocation(String locationId)
   {
      HibernateTransactionManager.execute((em) -> {
         LocationEntity locationEntity = hibernateLocationDao.findById(locationId, em);

         if (locationEntity != null)
         {
            // Validate this location has no associated racks, devices, or groups. If so, don't allow the delete.
            List<RackEntity> racks = hibernateRackDao.findByLocation(locationId, em);
            if (racks != null && racks.size() > 0)
               throw new InvalidParameterException(MessageKeys.SITE_RACK_STILL_ASSOCIATED);

            List<DeviceEntity> devices = hibernateDeviceDao.findByLocation(locationId, em);
            if (devices != null && devices.size() > 0)
               throw new InvalidParameterException(MessageKeys.SITE_DEVICE_STILL_ASSOCIATED);

            List<GroupEntity> groups = hibernateGroupDao.findByLocation(locationId, em);
            if (groups != null && groups.size() > 0)
               throw new InvalidParameterException(MessageKeys.SITE_GROUP_STILL_ASSOCIATED);

            // Reached only when no rack, device or group still refers to this location.
            hibernateLocationDao.delete(locationId, em);
         }

      });

   }

   /**
    * Each location is deleted in its own transaction, so one failure does not stop the rest. Every
    * success and every failure writes one audit entry.
    */
   public BatchResultDto deleteLocations(Query query)
   {
      BatchResultDto batchResultDto = new BatchResultDto();
      QueryResult<LocationDto> queryResult = getLocations(query);
      batchResultDto.setNumberMatched(queryResult.getResults().size());

      for (LocationDto locationDto : queryResult.getResults())
      {
         try
         {
            // A location already removed between the query and this call is skipped silently by
            // deleteLocation and still counts as processed.
            deleteLocation(locationDto.getId());
            batchResultDto.increaseNumberProcessed();
            auditLogger.specialCustomAuditLog("deleteLocations", "The site with name %s was deleted",
                  Map.of("name", locationDto.getName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
         }
         catch (Exception ex)
         {
            batchResultDto.addErrorMessage(String.valueOf(locationDto.getId()), locationDto.getName(),
                  ex.getMessage());
            auditLogger.specialCustomAuditLog("deleteLocations", "The deletion of site with name %s failed",
                  Map.of("name", locationDto.getName()), AuditLoggerAspect.ApiCallStatus.FAIL);
         }
      }

      return batchResultDto;
   }

   /**
    * Runs in the caller's EntityManager, so it joins the caller's transaction. It throws for a
    * blank or unknown ID instead of returning null.
    */
   public LocationEntity getLocationEntityById(String locationId, EntityManager em)
   {
      if (StringUtils.isNullOrBlank(locationId))
         throw new InvalidParameterException(MessageKeys.SITE_MISSING_ID);

      LocationEntity locationEntity = hibernateLocationDao.findById(locationId, em);
      if (locationEntity == null)
         throw new EntityNotFoundException("Could not find a site with the ID '" + locationId + "'.");

      return locationEntity;
   }

   // LocationDto <--> LocationEntity conversion methods.

   LocationEntity convertToNewEntity(LocationDto locationDto)
   {
      // Fields are copied first and the created fields are set afterwards, on the brand-new
      // entity.
      LocationEntity locationEntity = new LocationEntity();
      convertToExistingEntity(locationDto, locationEntity);
      BeanMappingUtils.setDefaultCreatedFields(locationEntity);
      return locationEntity;
   }

   void convertToExistingEntity(LocationDto locationDto, LocationEntity locationEntity)
   {
      // The version check comes before any field is changed, so a mismatch throws and leaves the
      // entity untouched.
      OptimisticLockingHelper.validateVersion(locationDto, locationEntity);
      BeanMappingUtils.setDefaultUpdatedFields(locationEntity);
      locationEntity.setName(locationDto.getName());
      locationEntity.setDescription(locationDto.getDescription());
      locationEntity.setAddress(locationDto.getAddress());
      locationEntity.setCity(locationDto.getCity());
      locationEntity.setState(locationDto.getState());
      locationEntity.setZip(locationDto.getZip());
      // A DTO without a contact clears the association. Otherwise the entity gets a transient
      // reference built only from the contact's ID, not a loaded contact.
      ContactEntity contactEntity = null;
      if (locationDto.getContact() != null)
         contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, locationDto.getContact().getId());
      locationEntity.setContact(contactEntity);
   }

   /**
    * A null entity gives null. With getMinimalData true, only ID, version and name are filled and
    * the contact conversion is skipped. Every caller in this class passes false.
    */
   public LocationDto convertToDto(LocationEntity locationEntity, boolean getMinimalData)
   {
      LocationDto locationDto = null;
      if (locationEntity != null)
      {
         locationDto = new LocationDto();
         locationDto.setId(locationEntity.getId());
         locationDto.setVersion(locationEntity.getVersion());
         locationDto.setName(locationEntity.getName());

         if (!getMinimalData)
         {
            BeanMappingUtils.convertBaseEntityToBaseDto(locationEntity, locationDto);
            locationDto.setDescription(locationEntity.getDescription());
            locationDto.setAddress(locationEntity.getAddress());
            locationDto.setCity(locationEntity.getCity());
            locationDto.setState(locationEntity.getState());
            locationDto.setZip(locationEntity.getZip());
            locationDto.setContact(contactService.convertToDto(locationEntity.getContact()));
         }
      }
      return locationDto;
   }
}
