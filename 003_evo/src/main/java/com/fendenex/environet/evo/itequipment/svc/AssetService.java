/*
 * Creates, reads, updates, deletes, imports and exports assets, each database step running in its
 * own HibernateTransactionManager transaction. Creates and updates pass through
 * validateCreateUpdate, which checks the rack, the uniqueness of the name in that rack, and either
 * the enclosure slot or the span of rack units. convertToExistingEntity then copies the DTO onto
 * the entity, and the asset is read back through getAsset so the result carries its relations.
 * createAsset, updateAsset, CSV import and CSV export synchronize on this instance. CSV import
 * resolves rack, contact and enclosure names to ids before it hands each row to createAsset or
 * updateAsset.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.ControlGroupEntity;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.CustomFieldService;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.itequipment.data.HibernateAssetDao;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Assets mounted in racks: an asset takes rack units at a position and on a side of its rack, or a
 * slot of an enclosure asset in the same rack.
 */
@Service
public class AssetService {

    private final HibernateAssetDao hibernateAssetDao;
    private final HibernateRackDao hibernateRackDao;
    private final AssetCsvParser assetCsvParser;
    private final ContactService contactService;
    private final LocationService locationService;
    private final CustomFieldService customFieldService;
    private final CustomFieldDomainService customFieldDomainService;
    private final RackService rackService;

    public AssetService(HibernateAssetDao hibernateAssetDao, HibernateRackDao hibernateRackDao,
                        @Lazy AssetCsvParser assetCsvParser, @Lazy ContactService contactService,
                        @Lazy LocationService locationService, @Lazy CustomFieldService customFieldService,
                        @Lazy CustomFieldDomainService customFieldDomainService, @Lazy RackService rackService) {
        this.hibernateAssetDao = hibernateAssetDao;
        this.hibernateRackDao = hibernateRackDao;
        this.assetCsvParser = assetCsvParser;
        this.contactService = contactService;
        this.locationService = locationService;
        this.customFieldService = customFieldService;
        this.customFieldDomainService = customFieldDomainService;
        this.rackService = rackService;
    }

    public boolean assetExists(String assetId) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernateAssetDao.existsById(assetId, em));
    }

    public AssetDto createAsset(AssetDto assetDto) {
        String assetId;
        // Validation and insert run in one transaction inside the lock, so two creates on this
        // instance cannot both pass the name and overlap checks before either has written.
        synchronized (this) {
            assetId = HibernateTransactionManager.executeAndReturn(em -> {
                // existingEntity is null, so any asset of the same name in the rack is a conflict,
                // and no asset is skipped as self.
                validateCreateUpdate(assetDto, null, em);
                AssetEntity assetEntity = new AssetEntity();
                convertToExistingEntity(assetDto, assetEntity);
                // Created fields are set after the copy; convertToExistingEntity has already set
                // the updated fields.
                BeanMappingUtils.setDefaultCreatedFields(assetEntity);
                hibernateAssetDao.create(assetEntity, em);
                return assetEntity.getId();
            });
        }
        // Read back in a fresh transaction outside the lock, so the rack, enclosure and children
        // are filled in.
        return getAsset(assetId);
    }

    /**
     * Returns null for an unknown id.
     */
    public AssetDto getAsset(String assetId) {
        // Conversion runs inside the transaction, while em is still open for the entity's
        // relations.
        return HibernateTransactionManager.executeAndReturn(em -> convertToDto(hibernateAssetDao.findById(assetId, em), true));
    }

    public QueryResult<AssetDto> getAssets(Query query) {
        List<AssetDto> assetDtos = HibernateTransactionManager.executeAndReturn(em -> {
            // Only an "id" prefilter narrows the database load; the rest of the query is applied
            // in memory by Query.executeQuery to every asset that was loaded and converted with
            // relations.
            List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
            // A null or empty id list falls back to loading every asset.
            List<AssetEntity> assetEntities = CollectionUtils.isNotEmpty(filterIds) ?
                    hibernateAssetDao.findByIdList(filterIds, em) : hibernateAssetDao.find(em);
            List<AssetDto> dtos = new ArrayList<>();
            if (assetEntities != null) {
                for (AssetEntity assetEntity : assetEntities) {
                    dtos.add(convertToDto(assetEntity, true));
                }
            }
            return dtos;
        });
        return Query.executeQuery(query, assetDtos);
    }

    public AssetDto updateAsset(AssetDto assetDto) {
        synchronized (this) {
            HibernateTransactionManager.execute(em -> {
                // The id must name an existing asset; an update never creates one.
                AssetEntity assetEntity = hibernateAssetDao.findById(assetDto.getId(), em);
                if (assetEntity == null) {
                    throw new InvalidParameterException(MessageKeys.ASSET_NOT_FOUND, assetDto.getId());
                }
                // The entity is passed so that the asset's own name, rack units or slot are not
                // counted as conflicts with itself.
                validateCreateUpdate(assetDto, assetEntity, em);
                // The version check inside runs before any field is copied onto the managed
                // entity.
                convertToExistingEntity(assetDto, assetEntity);
                hibernateAssetDao.update(assetEntity, em);
            });
        }
        return getAsset(assetDto.getId());
    }

    /**
     * The assets in an enclosure stay in the rack, out of the enclosure. An unknown id does
     * nothing.
     */
    public void deleteAsset(String assetId) {
        HibernateTransactionManager.execute(em -> {
            AssetEntity assetEntity = hibernateAssetDao.findById(assetId, em);
            if (assetEntity == null) {
                return;
            }
            // Children are detached, and their slot is set to 0, the value convertToExistingEntity
            // also uses for "no enclosure", so none is left pointing at the deleted enclosure.
            if (assetEntity.getChildren() != null) {
                for (AssetEntity child : assetEntity.getChildren()) {
                    child.setEnclosure(null);
                    child.setEnclosureSlot(0);
                }
            }
            // The asset is taken out of every control group that lists it before the delete, so no
            // group keeps a link to the removed row.
            em.createQuery("SELECT c FROM ControlGroupEntity c JOIN c.assets a WHERE a.id = :assetId",
                            ControlGroupEntity.class)
                    .setParameter("assetId", assetId).getResultList()
                    .forEach(controlGroup -> controlGroup.getAssets().removeIf(a -> assetId.equals(a.getId())));
            hibernateAssetDao.delete(assetId, em);
        });
    }

    /**
     * Deletes every asset the query matches; a query without a filter is refused.
     */
    public BatchResultDto deleteAssets(Query query) {
        // A null query and a query with a null filter are both refused before anything is loaded.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        QueryResult<AssetDto> queryResult = getAssets(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (AssetDto assetDto : queryResult.getResults()) {
            // Each asset is deleted in its own transaction; a failure is recorded against that
            // asset's id and name, and the loop goes on with the rest.
            try {
                deleteAsset(assetDto.getId());
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                batchResultDto.addErrorMessage(assetDto.getId(), assetDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    public String exportToCsv(Query query) throws IOException {
        QueryResult<AssetDto> assets;
        // Reading under the lock waits out any import, create or update running on this instance,
        // so an export never shows a CSV import that is only partly applied.
        synchronized (this) {
            assets = getAssets(query);
        }
        // The parser gets the same asset custom-field domain names here as it does on import.
        return assetCsvParser.convertToCsv(assets.getResults(), customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET));
    }

    /**
     * Rows name their rack by site and rack name, and their enclosure by name in that rack. A row
     * whose asset exists in the rack updates it with updateExisting, and is refused otherwise.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        // Parsing happens before the lock is taken; only the lookups and writes are serialized.
        CommonCsvParser.CsvParseResult<AssetDto> parseResult = assetCsvParser.parseCsv(csv,
                customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET));
        // Matched counts every parsed row, failed ones included, while processed counts only rows
        // that were stored.
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;
        synchronized (this) {
            if (!parseResult.getRows().isEmpty()) {
                // Both name maps are built once per import, before the first row, not once per
                // row.
                CaseInsensitiveMap<String, String> rackPathToIdMap = rackService.getRackPathToIdMap();
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                for (CommonCsvParser.CsvParseResult.Row<AssetDto> row : parseResult.getRows()) {
                    AssetDto assetDto = row.getDto();
                    try {
                        // A row the parser could not read is reported under its row number and
                        // skipped; continue leaves numProcessed unchanged.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        }
                        if (assetDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }
                        if (StringUtils.isNullOrBlank(assetDto.getName())) {
                            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_NAME);
                        }
                        RackDto rackDto = assetDto.getRack();
                        if (rackDto == null || StringUtils.isNullOrBlank(rackDto.getName()) || rackDto.getLocation() == null
                                || StringUtils.isNullOrBlank(rackDto.getLocation().getName())) {
                            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_RACK_NAME_OR_LOCATION);
                        }
                        // Location "Site A" and rack "R1" give the key "Site A/R1"; the map
                        // ignores case, so "site a/r1" finds the same rack.
                        String rackPath = rackDto.getLocation().getName() + "/" + rackDto.getName();
                        String rackId = rackPathToIdMap.get(rackPath);
                        if (rackId == null) {
                            throw new InvalidParameterException(MessageKeys.RACK_PATH_NOT_FOUND, rackPath);
                        }
                        // The id is written into the row's rack because validateCreateUpdate and
                        // convertToExistingEntity work by rack id, not by name.
                        rackDto.setId(rackId);
                        contactService.setContactIdFromNameLookup(assetDto.getContact(), contactNameToIdMap);

                        // The enclosure and same-name lookups share one short transaction that
                        // ends before createAsset or updateAsset open their own.
                        String existingId = HibernateTransactionManager.executeAndReturn(em -> {
                            if (assetDto.getEnclosure() != null) {
                                // The enclosure is looked for by name only within the asset's own
                                // rack; an asset of that name in another rack is not found.
                                AssetEntity enclosure = hibernateAssetDao.findByNameAndRack(assetDto.getEnclosure().getName(), rackId, em);
                                if (enclosure == null) {
                                    throw new InvalidParameterException(MessageKeys.ASSET_DOES_NOT_EXIST_ENCLOSURE, assetDto.getEnclosure().getName());
                                }
                                assetDto.getEnclosure().setId(enclosure.getId());
                            }
                            // The same name in the same rack identifies the existing asset,
                            // because names only need to be unique within a rack.
                            AssetEntity existing = hibernateAssetDao.findByNameAndRack(assetDto.getName(), rackId, em);
                            return existing == null ? null : existing.getId();
                        });
                        if (existingId != null) {
                            if (!updateExisting) {
                                throw new InvalidParameterException(MessageKeys.ASSET_NAME_EXISTS_IN_RACK);
                            }
                            // The stored version is taken over so the row is checked against the
                            // current asset, and the stored custom fields are merged with the
                            // row's through applyTemplateChangesToCustomFields.
                            AssetDto existing = getAsset(existingId);
                            assetDto.setId(existingId);
                            assetDto.setVersion(existing.getVersion());
                            assetDto.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(existing.getCustomFields(), assetDto.getCustomFields()));
                            updateAsset(assetDto);
                        } else {
                            createAsset(assetDto);
                        }
                        // Reached only when the create or update returned without an exception.
                        numProcessed++;
                    } catch (Exception ex) {
                        // Every exception is caught per row; when it has no localized message, the
                        // generic unknown-error text is used, so each failed row still gets a
                        // message.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
        }
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }

    /**
     * Keys are asset paths ("site/rack/asset"), matched case-insensitively.
     */
    public CaseInsensitiveMap<String, String> getAssetPathToIdMap() {
        CaseInsensitiveMap<String, String> assetPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<AssetEntity> assetEntities = hibernateAssetDao.find(em);
            if (assetEntities != null) {
                // Paths that differ only in case fall on one key, and the asset later in the list
                // replaces the earlier one.
                assetEntities.forEach(assetEntity -> assetPathToIdMap.put(buildAssetPath(assetEntity), assetEntity.getId()));
            }
        });
        return assetPathToIdMap;
    }

    /**
     * Assets are converted without relations, so converting a list of children never recurses into
     * their own rack, enclosure or children.
     */
    public List<AssetDto> convertToDtoList(List<AssetEntity> assetEntities) {
        List<AssetDto> assetDtos = new ArrayList<>();
        if (assetEntities != null) {
            for (AssetEntity assetEntity : assetEntities) {
                assetDtos.add(convertToDto(assetEntity, false));
            }
        }
        return assetDtos;
    }

    /**
     * The path is the rack path and the asset name, "site/rack/asset".
     */
    private String buildAssetPath(AssetEntity assetEntity) {
        // An asset without a rack gets only its name as path, e.g. "UPS-1"; with a rack whose path
        // is "Site A/R1" it gets "Site A/R1/UPS-1".
        return assetEntity.getRack() != null ? rackService.buildRackPath(assetEntity.getRack()) + "/" + assetEntity.getName() : assetEntity.getName();
    }

    /**
     * With withRelations, the rack, the enclosure and the children come as well (each of them
     * without its own relations).
     */
    private AssetDto convertToDto(AssetEntity assetEntity, boolean withRelations) {
        // A null entity gives null, which is how an asset without an enclosure gets a null
        // enclosure.
        if (assetEntity == null) {
            return null;
        }
        AssetDto assetDto = new AssetDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(assetEntity, assetDto);
        assetDto.setName(assetEntity.getName());
        assetDto.setPath(buildAssetPath(assetEntity));
        assetDto.setAssetType(assetEntity.getAssetType());
        assetDto.setMake(assetEntity.getMake());
        assetDto.setModel(assetEntity.getModel());
        assetDto.setSerialNumber(assetEntity.getSerialNumber());
        assetDto.setAssetTag(assetEntity.getAssetTag());
        assetDto.setPosition(assetEntity.getPosition());
        assetDto.setOrientation(assetEntity.getOrientation() != null ? assetEntity.getOrientation().name() : null);
        assetDto.setUHeight(assetEntity.getUHeight());
        assetDto.setDepth(assetEntity.getDepth());
        assetDto.setWeight(assetEntity.getWeight());
        assetDto.setDeRatingPercentage(assetEntity.getDeRatingPercentage());
        assetDto.setFacePlatePower(assetEntity.getFacePlatePower());
        assetDto.setPowerSource(assetEntity.getPowerSource());
        // A stored 0 means no date and becomes null; any other value is taken as epoch
        // milliseconds.
        assetDto.setInstallDate(assetEntity.getInstallDate() != 0 ? new Date(assetEntity.getInstallDate()) : null);
        assetDto.setWarrantyExpiration(assetEntity.getWarrantyExpiration() != 0 ? new Date(assetEntity.getWarrantyExpiration()) : null);
        assetDto.setContact(contactService.convertToDto(assetEntity.getContact()));
        assetDto.setStatus(assetEntity.getStatus() != null ? assetEntity.getStatus().name() : null);
        assetDto.setNotes(assetEntity.getNotes());
        assetDto.setSlots(assetEntity.getSlots());
        assetDto.setEnclosureSlot(assetEntity.getEnclosureSlot());
        // An enclosure with 8 slots and 3 children shows 5 available; one with 2 slots and 3
        // children shows 0, because a negative result is clamped.
        int usedSlots = assetEntity.getChildren() == null ? 0 : assetEntity.getChildren().size();
        assetDto.setAvailableSlots(Math.max(assetEntity.getSlots() - usedSlots, 0));
        assetDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(assetEntity.getCustomFields()));
        if (withRelations) {
            if (assetEntity.getRack() != null) {
                RackDto rackDto = new RackDto();
                rackDto.setId(assetEntity.getRack().getId());
                rackDto.setName(assetEntity.getRack().getName());
                rackDto.setPath(rackService.buildRackPath(assetEntity.getRack()));
                rackDto.setLocation(locationService.convertToDto(assetEntity.getRack().getLocation(), true));
                assetDto.setRack(rackDto);
            }
            // The enclosure is converted without relations, so its own rack and children are not
            // expanded.
            assetDto.setEnclosure(convertToDto(assetEntity.getEnclosure(), false));
            // Children stay null, not an empty list, when there are none.
            if (assetEntity.getChildren() != null && !assetEntity.getChildren().isEmpty()) {
                assetDto.setChildren(convertToDtoList(assetEntity.getChildren()));
            }
        }
        return assetDto;
    }

    private void convertToExistingEntity(AssetDto assetDto, AssetEntity assetEntity) {
        // Called before any field is copied, so if it throws, the entity has not been changed.
        OptimisticLockingHelper.validateVersion(assetDto, assetEntity);
        BeanMappingUtils.setDefaultUpdatedFields(assetEntity);
        assetEntity.setName(assetDto.getName());
        assetEntity.setAssetType(assetDto.getAssetType());
        assetEntity.setMake(assetDto.getMake());
        assetEntity.setModel(assetDto.getModel());
        assetEntity.setSerialNumber(assetDto.getSerialNumber());
        assetEntity.setAssetTag(assetDto.getAssetTag());
        // getRack() is not null-checked here; validateCreateUpdate must run first, as it does in
        // createAsset and updateAsset.
        assetEntity.setRack(BeanMappingUtils.getTransientEntity(RackEntity.class, assetDto.getRack().getId()));
        AssetEntity enclosure = null;
        if (assetDto.getEnclosure() != null && !StringUtils.isNullOrBlank(assetDto.getEnclosure().getId())) {
            enclosure = BeanMappingUtils.getTransientEntity(AssetEntity.class, assetDto.getEnclosure().getId());
        }
        assetEntity.setEnclosure(enclosure);
        // A slot is kept only together with an enclosure; without one it is stored as 0.
        assetEntity.setEnclosureSlot(enclosure != null ? assetDto.getEnclosureSlot() : 0);
        assetEntity.setSlots(assetDto.getSlots());
        assetEntity.setPosition(assetDto.getPosition());
        // validateCreateUpdate has already refused any orientation or status the lookup does not
        // recognize, so only a blank value becomes null here.
        assetEntity.setOrientation(CommonUtils.enumLookup(assetDto.getOrientation(), AssetOrientation.class));
        assetEntity.setUHeight(assetDto.getUHeight());
        assetEntity.setDepth(assetDto.getDepth());
        assetEntity.setWeight(assetDto.getWeight());
        assetEntity.setDeRatingPercentage(assetDto.getDeRatingPercentage());
        assetEntity.setFacePlatePower(assetDto.getFacePlatePower());
        assetEntity.setPowerSource(assetDto.getPowerSource());
        assetEntity.setInstallDate(BeanMappingUtils.toTime(assetDto.getInstallDate()));
        assetEntity.setWarrantyExpiration(BeanMappingUtils.toTime(assetDto.getWarrantyExpiration()));
        assetEntity.setContact(assetDto.getContact() == null || StringUtils.isNullOrBlank(assetDto.getContact().getId()) ? null :
                BeanMappingUtils.getTransientEntity(ContactEntity.class, assetDto.getContact().getId()));
        assetEntity.setStatus(CommonUtils.enumLookup(assetDto.getStatus(), AssetStatus.class));
        assetEntity.setNotes(assetDto.getNotes());
        // Custom fields are validated first and then merged into the entity's existing ones.
        customFieldService.validateCustomFields(assetDto.getCustomFields(), CustomFieldDomainType.ASSET);
        assetEntity.setCustomFields(customFieldService.processCustomFields(assetDto.getCustomFields(), assetEntity.getCustomFields(),
                CustomFieldDomainType.ASSET, AssetEntity.AssetCustomField::new));
    }

    /**
     * Checks name, rack, orientation, status, the rack units the asset takes (no overlap with
     * another asset on the same side, within the rack) or its enclosure slot.
     */
    private void validateCreateUpdate(AssetDto assetDto, AssetEntity existingEntity, EntityManager em) {
        if (assetDto == null) {
            throw new InvalidParameterException(MessageKeys.ASSET_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(assetDto.getName())) {
            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_NAME);
        }
        if (assetDto.getRack() == null || StringUtils.isNullOrBlank(assetDto.getRack().getId())) {
            throw new InvalidParameterException(MessageKeys.ASSET_NULL_RACK_ID);
        }
        RackEntity rackEntity = hibernateRackDao.findById(assetDto.getRack().getId(), em);
        if (rackEntity == null) {
            throw new InvalidParameterException(MessageKeys.ASSET_DOES_NOT_EXIST_RACK, assetDto.getRack().getId());
        }
        // A same-name asset conflicts only when it is not the asset being updated.
        AssetEntity sameName = hibernateAssetDao.findByNameAndRack(assetDto.getName(), rackEntity.getId(), em);
        if (sameName != null && (existingEntity == null || !sameName.getId().equals(existingEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.ASSET_NAME_EXISTS_IN_RACK);
        }
        // A blank orientation or status is allowed; only a value the lookup does not recognize is
        // refused.
        if (!StringUtils.isNullOrBlank(assetDto.getOrientation()) && CommonUtils.enumLookup(assetDto.getOrientation(), AssetOrientation.class) == null) {
            throw new InvalidParameterException(MessageKeys.ASSET_INVALID_ORIENTATION, assetDto.getOrientation());
        }
        if (!StringUtils.isNullOrBlank(assetDto.getStatus()) && CommonUtils.enumLookup(assetDto.getStatus(), AssetStatus.class) == null) {
            throw new InvalidParameterException(MessageKeys.ASSET_INVALID_STATUS, assetDto.getStatus());
        }
        // A height of 0 is allowed; rack placement then counts the asset as one unit.
        if (assetDto.getUHeight() < 0) {
            throw new InvalidParameterException(MessageKeys.ASSET_INVALID_U_HEIGHT);
        }
        if (assetDto.getContact() != null && !StringUtils.isNullOrBlank(assetDto.getContact().getId())) {
            contactService.validateExists(assetDto.getContact().getId());
        }
        // ownId is null on create, so no asset is skipped as self in the checks below.
        String ownId = existingEntity != null ? existingEntity.getId() : null;
        // An asset with an enclosure id is placed by slot, and its rack position is not checked.
        // Otherwise a positive position or height means it takes rack units, and with both at 0 it
        // is not placed at all.
        if (assetDto.getEnclosure() != null && !StringUtils.isNullOrBlank(assetDto.getEnclosure().getId())) {
            validateEnclosureSlot(assetDto, rackEntity, ownId, em);
        } else if (assetDto.getPosition() > 0 || assetDto.getUHeight() > 0) {
            validateRackPosition(assetDto, rackEntity, ownId);
        } else if (assetDto.getPosition() < 0) {
            throw new InvalidParameterException(MessageKeys.ASSET_NEGATIVE_POSITION);
        }
    }

    private void validateRackPosition(AssetDto assetDto, RackEntity rackEntity, String ownId) {
        // Reached with a height above 0 and position 0 as well, so a height given without a
        // position is refused with this error.
        if (assetDto.getPosition() < 1) {
            throw new InvalidParameterException(MessageKeys.ASSET_NEGATIVE_POSITION);
        }
        AssetOrientation orientation = CommonUtils.enumLookup(assetDto.getOrientation(), AssetOrientation.class);
        // A null orientation uses the front unit count.
        int rackUnits = orientation == AssetOrientation.REAR ? rackEntity.getRackUnitsRear() : rackEntity.getRackUnitsFront();
        // Position 10 with height 3 covers units 10 to 12, so top is 12; with height 0 it counts
        // as one unit, so top is 10.
        int top = assetDto.getPosition() + Math.max(assetDto.getUHeight(), 1) - 1;
        // A side with 0 units or fewer gets no upper-bound check.
        if (rackUnits > 0 && top > rackUnits) {
            throw new InvalidParameterException(MessageKeys.ASSET_INSUFFICIENT_SPACE);
        }
        if (rackEntity.getAssets() != null) {
            for (AssetEntity other : rackEntity.getAssets()) {
                // Only unenclosed assets on the same side count. Enum values are compared with !=,
                // so a null orientation meets only other null-orientation assets and not FRONT
                // ones.
                if (other.getId().equals(ownId) || other.getEnclosure() != null || other.getOrientation() != orientation) {
                    continue;
                }
                int otherTop = other.getPosition() + Math.max(other.getUHeight(), 1) - 1;
                // Two closed ranges overlap when each starts at or below the other's top: 10–12
                // and 12–13 overlap, but 10–12 and 13–14 do not. Another asset with position 0 is
                // not placed and never conflicts.
                if (other.getPosition() > 0 && assetDto.getPosition() <= otherTop && other.getPosition() <= top) {
                    throw new InvalidParameterException(MessageKeys.ASSET_OVERLAPPING_POSITION);
                }
            }
        }
    }

    private void validateEnclosureSlot(AssetDto assetDto, RackEntity rackEntity, String ownId, EntityManager em) {
        // ownId is null on create, so this only stops an existing asset from naming itself as its
        // enclosure.
        if (assetDto.getEnclosure().getId().equals(ownId)) {
            throw new InvalidParameterException(MessageKeys.ASSET_CHILD_SELF_REFERENCE);
        }
        AssetEntity enclosure = hibernateAssetDao.findById(assetDto.getEnclosure().getId(), em);
        if (enclosure == null) {
            throw new InvalidParameterException(MessageKeys.ASSET_DOES_NOT_EXIST_ENCLOSURE, assetDto.getEnclosure().getId());
        }
        // Enclosures nest one level deep: the enclosure must not sit in another, and an asset
        // placed in an enclosure may not offer slots of its own.
        if (enclosure.getEnclosure() != null || assetDto.getSlots() > 0) {
            throw new InvalidParameterException(MessageKeys.ASSET_NESTED_ENCLOSURE);
        }
        // The enclosure must stand in the same rack as the asset.
        if (enclosure.getRack() == null || !enclosure.getRack().getId().equals(rackEntity.getId())) {
            throw new InvalidParameterException(MessageKeys.ASSET_INVALID_PARENTS);
        }
        if (assetDto.getEnclosureSlot() < 1) {
            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_ENCLOSURE_SLOT);
        }
        // Valid slots run from 1 to the enclosure's slot count; with 4 slots, 1 to 4 pass and 5 is
        // refused.
        if (assetDto.getEnclosureSlot() > enclosure.getSlots()) {
            throw new InvalidParameterException(MessageKeys.ASSET_INVALID_SLOT);
        }
        if (enclosure.getChildren() != null) {
            for (AssetEntity child : enclosure.getChildren()) {
                // Another child in the same slot conflicts; the asset's own entry, when it already
                // sits in this enclosure, is skipped.
                if (!child.getId().equals(ownId) && child.getEnclosureSlot() == assetDto.getEnclosureSlot()) {
                    throw new InvalidParameterException(MessageKeys.ASSET_OVERLAPPING_SLOT);
                }
            }
        }
    }
}
