package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateRackFeedDao;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * This service provides CRUD ops for the racks feeds maintained within the station
 */
@Service
@AllArgsConstructor
public class RackFeedService
{
   private final HibernateRackFeedDao          hibernateRackFeedDao;
   private final RackCircuitAssociationService rackCircuitAssociationService;

   /**
    * Create a rack feed based on the new dto data
    *
    * @param rackFeedDto the new dto with info to create the entity from
    * @return new dto based on the created entity.
    */
   public RackFeedDto createFeed(RackFeedDto rackFeedDto)
   {
      // Validation, insert and conversion share one transaction and entity manager, so the
      // name-uniqueness check and the insert see the same state. Passing null as the existing
      // entity makes any feed with the same name a duplicate.
      return HibernateTransactionManager.executeAndReturn(em ->
                                                          {
                                                             validateCreateUpdate(rackFeedDto, null, em);
                                                             RackFeedEntity rackFeedEntity = convertToNewEntity(rackFeedDto);
                                                             hibernateRackFeedDao.create(rackFeedEntity, em);
                                                             return convertToDto(rackFeedEntity);
                                                          });
   }

   /**
    * Get all feeds for the station
    *
    * @param query optional query to process on the results
    * @return result of the processed query
    */
   public QueryResult<RackFeedDto> getFeeds(Query query)
   {
      return HibernateTransactionManager.executeAndReturn(em ->
                                                          {
                                                             // A null or empty result from the dao still reaches
                                                             // Query.executeQuery, so the query always runs, on
                                                             // an empty list in that case.
                                                             List<RackFeedDto> rackFeedDtos = new ArrayList<>();
                                                             List<RackFeedEntity> rackFeedEntities = hibernateRackFeedDao.find(em);
                                                             if(rackFeedEntities != null && !rackFeedEntities.isEmpty())
                                                             {
                                                                for(RackFeedEntity entity : rackFeedEntities)
                                                                {
                                                                   RackFeedDto rackFeedDto = convertToDto(entity);
                                                                   rackFeedDtos.add(rackFeedDto);
                                                                }
                                                             }
                                                             return Query.executeQuery(query, rackFeedDtos);
                                                          });
   }

   /**
    * Looks up a feed by id if one was set, otherwise by name; a new feed is
    * created if no id was set and no feed with the name exists.
    *
    * @param rackFeedDto dto with new entity data
    * @return new dto with a new entity data or this finds an existing one.
    */
   public RackFeedDto findOrCreateFeedFromDto(RackFeedDto rackFeedDto)
   {
      // Both checks run before a transaction is opened. At least one of id or name must be
      // non-blank.
      if(rackFeedDto == null)
      {
         throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
      }
      if(StringUtils.isNullOrBlank(rackFeedDto.getId()) && StringUtils.isNullOrBlank(rackFeedDto.getName()))
      {
         throw new InvalidParameterException(MessageKeys.RACK_FEED_MISSING_NAME_AND_ID);
      }
      return HibernateTransactionManager.executeAndReturn(em ->
                                                          {
                                                             RackFeedEntity rackFeedEntity;
                                                             // A set id takes precedence and the name is then
                                                             // ignored. If findById yields null, nothing is
                                                             // created and convertToDto returns null.
                                                             if(!StringUtils.isNullOrBlank(rackFeedDto.getId()))
                                                             {
                                                                rackFeedEntity = hibernateRackFeedDao.findById(rackFeedDto.getId(),
                                                                                                               em);
                                                             }
                                                             else
                                                             {
                                                                //lookup based on name.
                                                                rackFeedEntity = hibernateRackFeedDao.findByName(rackFeedDto.getName(),
                                                                                                                 em);
                                                                // Only a lookup by name can fall back to creating a
                                                                // feed.
                                                                if(rackFeedEntity == null)
                                                                {
                                                                   //doesn't exist so create with the supplied dto
                                                                   validateCreateUpdate(rackFeedDto, null, em);
                                                                   rackFeedEntity = convertToNewEntity(rackFeedDto);
                                                                   hibernateRackFeedDao.create(rackFeedEntity, em);
                                                                }
                                                             }
                                                             return convertToDto(rackFeedEntity);
                                                          });
   }

   /**
    * Update an existing rack feed
    *
    * @param rackFeedDto dto with the new feed info and id for an existing entity record
    * @return new dto based on the results of the updated entity record.
    */
   public RackFeedDto updateFeed(RackFeedDto rackFeedDto)
   {
      return HibernateTransactionManager.executeAndReturn(em ->
                                                          {
                                                             // A null dto is rejected before any lookup, inside
                                                             // the transaction.
                                                             if(rackFeedDto == null)
                                                             {
                                                                throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
                                                             }
                                                             RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findById(rackFeedDto.getId(),
                                                                                                                           em);
                                                             if(rackFeedEntity == null)
                                                             {
                                                                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND,
                                                                                                    rackFeedDto.getId());
                                                             }
                                                             // The old name must be read before
                                                             // convertToExistingEntity overwrites it, otherwise
                                                             // the rename check below could never see a change.
                                                             String oldFeedName = rackFeedEntity.getName();
                                                             // Passing the loaded entity lets a feed be saved
                                                             // with its own current name without being reported
                                                             // as a duplicate.
                                                             validateCreateUpdate(rackFeedDto, rackFeedEntity, em);
                                                             convertToExistingEntity(rackFeedDto, rackFeedEntity);
                                                             hibernateRackFeedDao.update(rackFeedEntity, em);
                                                             //must update the names within the circuit for the rack for sorting purposes
                                                             if(!oldFeedName.equals(rackFeedEntity.getName()))
                                                             {
                                                                rackCircuitAssociationService.renameRackFeed(rackFeedEntity,
                                                                                                             oldFeedName,
                                                                                                             em);
                                                             }
                                                             return convertToDto(rackFeedEntity);
                                                          });
   }

   /**
    * Delete a rack feed entity based on the supplied id.
    *
    * @param id string uuid for the entity.
    */
   public void deleteFeed(String id)
   {

      HibernateTransactionManager.execute(em ->
                                          {
                                             // Deleting an unknown id does nothing and raises no
                                             // error.
                                             RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findById(id, em);
                                             if(rackFeedEntity != null)
                                             {
                                                // A feed cannot be deleted while circuits still
                                                // reference it. They must be detached first.
                                                if(CollectionUtils.isNotEmpty(rackFeedEntity.getCircuits()))
                                                {
                                                   throw new InvalidParameterException(MessageKeys.RACK_FEED_DELETE_CIRCUIT_STILL_ASSOCIATED);
                                                }
                                                hibernateRackFeedDao.delete(id, em);
                                             }
                                          });
   }

   /**
    * Convert the rack feed entity to a dto
    *
    * @param rackFeedEntity the entity to convert
    * @return created dto from the supplied entity
    */
   public RackFeedDto convertToDto(RackFeedEntity rackFeedEntity)
   {
      // A null entity maps to a null dto. findOrCreateFeedFromDto returns that when an id lookup
      // finds nothing.
      RackFeedDto rackFeedDto = null;
      if(rackFeedEntity != null)
      {
         rackFeedDto = new RackFeedDto();
         BeanMappingUtils.convertBaseEntityToBaseDto(rackFeedEntity, rackFeedDto);
         rackFeedDto.setName(rackFeedEntity.getName());
      }
      return rackFeedDto;
   }

   /**
    * Create a new rack feed entity based on the supplied dto.
    *
    * @param rackFeedDto the new rack feed dto.
    * @return new rack feed entity created from the supplied dto
    */
   private RackFeedEntity convertToNewEntity(RackFeedDto rackFeedDto)
   {
      RackFeedEntity rackFeedEntity = new RackFeedEntity();
      // New entities go through the same mapping as updates, including the version check, and are
      // then stamped with created fields.
      convertToExistingEntity(rackFeedDto, rackFeedEntity);
      BeanMappingUtils.setDefaultCreatedFields(rackFeedEntity);
      return rackFeedEntity;
   }

   /**
    * This will update the existing rack feed entity based on the supplied data within
    * the dto.
    *
    * @param rackFeedDto     the new rack feed dto.
    * @param rackFeedEntity  the existing rack feed entity to update.
    */
   private void convertToExistingEntity(RackFeedDto rackFeedDto, RackFeedEntity rackFeedEntity)
   {
      // The updated stamp and the version check come before the name is copied. A dto that fails
      // validateVersion never reaches the name change.
      BeanMappingUtils.setDefaultUpdatedFields(rackFeedEntity);
      OptimisticLockingHelper.validateVersion(rackFeedDto, rackFeedEntity);
      rackFeedEntity.setName(rackFeedDto.getName());

   }

   /**
    * validates the rack feed based on name and uniqueness
    *
    * @param rackFeedDto     feed to create with
    * @param existingEntity  entity to update
    * @param em              the entity manager to use
    */
   private void validateCreateUpdate(RackFeedDto rackFeedDto, RackFeedEntity existingEntity, EntityManager em)
   {
      if(rackFeedDto == null)
      {
         throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
      }
      // A null dto is rejected first, then a null or blank name.
      if(StringUtils.isNullOrBlank(rackFeedDto.getName()))
      {
         throw new InvalidParameterException(MessageKeys.RACK_FEED_MISSING_NAME);
      }
      // Names are unique across all feeds. A match is allowed only when it is the entity being
      // updated. Saving feed X as "B1" while X is already "B1" passes, but renaming feed Y to "B1"
      // fails.
      RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findByName(rackFeedDto.getName(), em);
      if(rackFeedEntity != null &&
         (existingEntity == null || !rackFeedEntity.getId().equals(existingEntity.getId())))
      {
         //duplicate  name
         throw new InvalidParameterException(MessageKeys.RACK_FEED_DUPLICATE_NAME);
      }
   }
}
