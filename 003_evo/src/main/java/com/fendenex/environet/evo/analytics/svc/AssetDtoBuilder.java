/*
 * Supplies the asset-specific parts of DtoBuilder: how to list assets, how to identify and name
 * one, how to fill a data set's asset, rack, site and enclosure names, and how to turn a requested
 * entry name into values for one asset. Assets come from AssetService.getAssets called with a null
 * query. buildEntry tests the entry name against the fixed ASSET category entries in a fixed
 * order, falls back to the asset's custom fields, and leaves the entry's values null when nothing
 * matches.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.AssetService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class AssetDtoBuilder extends DtoBuilder<AssetDto> {
    private final CustomFieldDomainService customFieldDomainService;
    
    @Lazy
    private final AssetService assetService;

    public AssetDtoBuilder(CustomFieldDomainService customFieldDomainService, @Lazy AssetService assetService) {
        this.customFieldDomainService = customFieldDomainService;
        this.assetService = assetService;
    }
    
    @Override
    protected DataSetDto createDataSet(AssetDto assetDto) {
        DataSetDto dsDto = new DataSetDto();

        dsDto.setAssetName(getDisplayName(assetDto));
        dsDto.setPath(assetDto.getPath());

        // The rack's location is dereferenced without a null check of its own, so any rack set on
        // an asset must carry a location.
        if (assetDto.getRack() != null) {
            dsDto.setRackName(assetDto.getRack().getName());
            dsDto.setSiteName(assetDto.getRack().getLocation().getName());
        }

        if (assetDto.getEnclosure() != null) {
            dsDto.setAssetEnclosureName(assetDto.getEnclosure().getName());
        }

        return dsDto;
    }

    /**
     * Ties this builder to the ASSET category of data set queries.
     */
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.ASSET;
    }

    @Override
    public String getCategoryId(AssetDto assetDto) {
        // The asset's id rendered as a string serves as its category id.
        return String.valueOf(assetDto.getId());
    }

    @Override
    public String getDisplayName(AssetDto assetDto) {
        return assetDto.getName();
    }

    public List<AssetDto> getAllInstances(Query dataSetQuery) {
        // The dataSetQuery argument is not used; getAssets receives null, and a null result
        // becomes an empty list.
        QueryResult<AssetDto> assets = assetService.getAssets(null);
        return (assets != null ? assets.getResults() : new ArrayList<>());
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, AssetDto assetDto, DataSetQuery.EntrySelector qsEntry) {
        // Stays null when no branch matches or a matching branch's guard fails, and that null is
        // what the entry receives.
        List<DataSetDto.Entry.Value> valueList = null;

        String entryName = qsEntry.getEntryName();

        if (CategoryEntry.ASSET.NAME.equalsName(entryName)) {
            valueList = createSingleValueList(assetDto.getName());
        }
        else if (CategoryEntry.ASSET.MAKE.equalsName(entryName)) {
            valueList = createSingleValueList(assetDto.getMake());
        }
        else if (CategoryEntry.ASSET.MODEL.equalsName(entryName)) {
            valueList = createSingleValueList(assetDto.getModel());
        }
        else if (CategoryEntry.ASSET.SERIAL_NUMBER.equalsName(entryName)) {
            valueList = createSingleValueList(assetDto.getSerialNumber());
        }
        else if (CategoryEntry.ASSET.ASSET_TAG.equalsName(entryName)) {
            valueList = createSingleValueList(assetDto.getAssetTag());
        }
        else if (CategoryEntry.ASSET.INSTALL_DATE.equalsName(entryName)) {
            // Install date and warranty expiration are turned into local timestamp text through
            // DateTimeUtils before being wrapped.
            valueList = createSingleValueList(DateTimeUtils.getLocalTimeStamp(assetDto.getInstallDate()));
        }
        else if (CategoryEntry.ASSET.WARRANTY_EXPIRATION.equalsName(entryName)) {
            valueList = createSingleValueList(DateTimeUtils.getLocalTimeStamp(assetDto.getWarrantyExpiration()));
        }
        else if (CategoryEntry.ASSET.LOCATION.equalsName(entryName)) {
            RackDto rack = assetDto.getRack();
            if (rack != null) {
                // As in createDataSet, the rack's location is read without a null check.
                String locationName = rack.getLocation().getName();
                valueList = createSingleValueList(locationName);
            }
        }
        else if (CategoryEntry.ASSET.RACK.equalsName(entryName)) {
            RackDto rack = assetDto.getRack();
            if (rack != null) {
                String rackPath = rack.getPath();
                valueList = createSingleValueList(rackPath);
            }
        }
        else if (CategoryEntry.ASSET.POSITION.equalsName(entryName)) {
            // Position is reported only for assets outside an enclosure and enclosure slot only
            // for assets inside one, so at most one of the two ever has a value.
            if (assetDto.getEnclosure() == null) {
                valueList = createSingleValueList(Integer.toString(assetDto.getPosition()));
            }
        }
        else if (CategoryEntry.ASSET.ENCLOSURE.equalsName(entryName)) {
            AssetDto enclosure = assetDto.getEnclosure();
            if (enclosure != null) {
                String enclosurePath = enclosure.getPath();
                valueList = createSingleValueList(enclosurePath);
            }
        }
        else if (CategoryEntry.ASSET.ENCLOSURE_SLOT.equalsName(entryName)) {
            if (assetDto.getEnclosure() != null) {
                valueList = createSingleValueList(Integer.toString(assetDto.getEnclosureSlot()));
            }
        }
        else if (CategoryEntry.ASSET.ENCLOSURE_ASSETS.equalsName(entryName)) {
            // The children list is iterated directly, so it must be non-null; child names, not
            // paths, are collected into one collection value.
            List<AssetDto> assetDtoList = assetDto.getChildren();

            List<String> assets = new ArrayList<>();

            for (AssetDto dto : assetDtoList) {
                String assetName = dto.getName();
                assets.add(assetName);
            }
            valueList = createCollectionValueList(assets);
        }
        else if (CategoryEntry.ASSET.TOTAL_SLOTS.equalsName(entryName)) {
            // Total and available slot counts are ints written out as decimal strings, for example
            // 42 becomes "42".
            valueList = createSingleValueList(Integer.toString(assetDto.getSlots()));
        }
        else if (CategoryEntry.ASSET.AVAILABLE_SLOTS.equalsName(entryName)) {
            valueList = createSingleValueList(Integer.toString(assetDto.getAvailableSlots()));
        }
        else if (assetDto.getCustomFields() != null && !assetDto.getCustomFields().isEmpty()) {
            List<String> customFieldNames = customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET);

            for (String fieldName : customFieldNames) {
                if (fieldName.equalsIgnoreCase(entryName)) {
                    valueList = createSingleValueList(assetDto.getCustomFields()
                                                              .getOrDefault(fieldName, ""));
                    break;
                }
            }
        }

        entryDto.setValues(valueList);
    }
}
