/*
 * Exports asset DTOs to CSV and imports CSV text back into asset DTOs, using the inherited
 * CommonCsvParser helpers toCsv and parseCsv for the CSV text itself. Export builds one header row
 * from the fixed HEADERS list plus custom field headers, then one row per asset whose cells follow
 * the same order, so both lists must change together. Import passes parseCsv the Name, Rack Site
 * and Rack Name column names in their own array, along with a callback that sends each header and
 * cell to setDtoField. That method matches headers case-insensitively and builds rack, location,
 * enclosure and contact as nested DTOs that carry only a name. Headers it does not recognise go to
 * CustomFieldService.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.svc.CustomFieldService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AssetCsvParser extends CommonCsvParser<AssetDto> {

    /**
     * Used on export to append custom field headers and values, and on import for every column not
     * matched by a fixed header.
     */
    private final CustomFieldService customFieldService;

    /**
     * Each label is both the exported header text and the key matched case-insensitively on
     * import, so renaming one changes both the output and the input that is accepted.
     */
    private static final String NAME = "Name";
    private static final String ASSET_TYPE = "Asset Type";
    private static final String MAKE = "Make";
    private static final String MODEL = "Model";
    private static final String SERIAL_NUMBER = "Serial Number";
    private static final String ASSET_TAG = "Asset Tag";
    private static final String RACK_SITE = "Rack Site";
    private static final String RACK_NAME = "Rack Name";
    private static final String POSITION = "Position";
    private static final String ORIENTATION = "Orientation";
    private static final String UHEIGHT = "UHeight";
    private static final String DEPTH = "Depth";
    private static final String WEIGHT = "Weight";
    private static final String DERATING_PERCENTAGE = "De-Rating Percentage";
    private static final String FACEPLATE_POWER = "Faceplate Power";
    private static final String POWER_SOURCE = "Power Source";
    private static final String INSTALL_DATE = "Install Date";
    private static final String WARRANTY_EXPIRATION = "Warranty Expiration";
    private static final String CONTACT_NAME = "Contact Name";
    private static final String STATUS = "Status";
    private static final String NOTES = "Notes";
    private static final String ENCLOSURE = "Enclosure Name";
    private static final String ENCLOSURE_SLOT = "Enclosure Slot";
    private static final String SLOTS = "Slots";

    /**
     * Each holds the constants of the enum, each wrapped in single quotes, as produced by
     * StringUtils.quotedChoices.
     */
    private static final String ORIENTATIONS = StringUtils.quotedChoices(AssetOrientation.class, "'");
    private static final String STATUSES = StringUtils.quotedChoices(AssetStatus.class, "'");

    /**
     * Export column order. It differs from the constants' declaration order (Enclosure Name
     * follows Rack Name, and Enclosure Slot and Slots follow Position), and convertToCsv adds row
     * cells in this exact order.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static {
        HEADERS.add(NAME);
        HEADERS.add(ASSET_TYPE);
        HEADERS.add(MAKE);
        HEADERS.add(MODEL);
        HEADERS.add(SERIAL_NUMBER);
        HEADERS.add(ASSET_TAG);
        HEADERS.add(RACK_SITE);
        HEADERS.add(RACK_NAME);
        HEADERS.add(ENCLOSURE);
        HEADERS.add(POSITION);
        HEADERS.add(ENCLOSURE_SLOT);
        HEADERS.add(SLOTS);
        HEADERS.add(ORIENTATION);
        HEADERS.add(UHEIGHT);
        HEADERS.add(DEPTH);
        HEADERS.add(WEIGHT);
        HEADERS.add(DERATING_PERCENTAGE);
        HEADERS.add(FACEPLATE_POWER);
        HEADERS.add(POWER_SOURCE);
        HEADERS.add(INSTALL_DATE);
        HEADERS.add(WARRANTY_EXPIRATION);
        HEADERS.add(CONTACT_NAME);
        HEADERS.add(STATUS);
        HEADERS.add(NOTES);
    }

    /**
     * Converts asset DTOs on rack into CSV format so it can be exported.
     *
     * @param assetDtoList       asset DTOs
     * @param customFieldNames list of global custom fields
     * @return CSV formatted asset DTOs
     */
    public String convertToCsv(List<AssetDto> assetDtoList, List<String> customFieldNames) throws IOException {

        List<String[]> csvRows = new ArrayList<>();
        // Copied for each call so that appending custom field headers never grows the shared
        // static list.
        List<String> headers = new ArrayList<>(HEADERS);
        // Custom headers go after the fixed ones; the same customFieldNames list is passed at the
        // values step so each value lands under its header.
        customFieldService.addCustomFieldHeadersToCsv(headers, customFieldNames);
        csvRows.add(headers.toArray(new String[0]));
        // A null or empty list produces a CSV that holds only the header row.
        if (assetDtoList != null && assetDtoList.size() > 0) {
            for (final AssetDto assetDto : assetDtoList) {

                //We get the Rack of the asset if not null.
                RackDto assetRackDto = assetDto.getRack();

                //We get the Enclosure of the asset if not null.
                AssetDto enclosure = assetDto.getEnclosure();

                // Cells must be added in HEADERS order; inserting a cell here without a matching
                // header shifts every later column.
                List<String> row = new ArrayList<>();
                row.add(assetDto.getName());
                row.add(assetDto.getAssetType());
                row.add(assetDto.getMake());
                row.add(assetDto.getModel());
                row.add(assetDto.getSerialNumber());
                row.add(assetDto.getAssetTag());
                // Site and rack name are empty strings for an asset that is not on a rack.
                row.add(assetRackDto != null ? assetRackDto.getLocation().getName() : "");
                row.add(assetRackDto != null ? assetRackDto.getName() : "");
                row.add(enclosure != null ? enclosure.getName() : "");
                // String.valueOf turns the numeric fields into text, so position 12 becomes "12".
                row.add(String.valueOf(assetDto.getPosition()));
                row.add(String.valueOf(assetDto.getEnclosureSlot()));
                row.add(String.valueOf(assetDto.getSlots()));
                row.add(assetDto.getOrientation());
                row.add(String.valueOf(assetDto.getUHeight()));
                row.add(String.valueOf(assetDto.getDepth()));
                row.add(String.valueOf(assetDto.getWeight()));
                row.add(String.valueOf(assetDto.getDeRatingPercentage()));
                row.add(String.valueOf(assetDto.getFacePlatePower()));
                row.add(assetDto.getPowerSource());
                // Dates are written as ISO-8601 timestamps, which is the format setDtoField reads
                // back through getDateFromIso8601String.
                row.add(DateTimeUtils.getIso8601TimeStamp(assetDto.getInstallDate()));
                row.add(DateTimeUtils.getIso8601TimeStamp(assetDto.getWarrantyExpiration()));
                // An asset with no contact gets an empty Contact Name cell.
                String contactName = "";
                if (assetDto.getContact() != null) {
                    contactName = assetDto.getContact().getName();
                }
                row.add(contactName);
                row.add(assetDto.getStatus());
                row.add(assetDto.getNotes());
                customFieldService.addCustomFieldValuesToCsv(assetDto.getCustomFields(), row, customFieldNames);

                csvRows.add(row.toArray(new String[0]));
            }
        }

        return toCsv(csvRows);
    }

    /**
     * Parse the supplied CSV into {@link AssetDto}s.
     *
     * @param csv The CSV to parse.
     * @param customFieldNames list of global custom fields
     * @return CsvParseResult object containing {@link AssetDto}s and any errors.
     * @throws IOException
     */
    public CsvParseResult<AssetDto> parseCsv(String csv, List<String> customFieldNames) throws IOException {
        // The lambda captures customFieldNames so the three-argument callback can still route
        // unknown columns to custom field processing.
        return parseCsv(AssetDto.class, csv,
                new String[] {NAME, RACK_SITE, RACK_NAME},
                (AssetDto dto, String fieldName, String fieldValue) -> setDtoField(dto, fieldName, fieldValue, customFieldNames)
        );
    }

    /**
     * Called once per cell. Branches that also require a non-empty value let an empty cell fall
     * through the remaining comparisons to the final else, which ignores empty values; an empty
     * Orientation, Status, date or enclosure cell therefore leaves the field unset. Numeric
     * columns without that guard need a parseable number, because parseInt and parseDouble throw
     * NumberFormatException on text such as "" or "4U".
     */
    private void setDtoField(AssetDto assetDto, String fieldName, String fieldValue, List<String> customFieldNames) {
        //We get the existing or new rack dto
        RackDto rackDto = assetDto.getRack() != null ? assetDto.getRack() : new RackDto();

        if (fieldName.equalsIgnoreCase(NAME)) {
            assetDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ASSET_TYPE)) {
            assetDto.setAssetType(fieldValue);
        } else if (fieldName.equalsIgnoreCase(MAKE)) {
            assetDto.setMake(fieldValue);
        } else if (fieldName.equalsIgnoreCase(MODEL)) {
            assetDto.setModel(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SERIAL_NUMBER)) {
            assetDto.setSerialNumber(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ASSET_TAG)) {
            assetDto.setAssetTag(fieldValue);
            // The rack details are needed because there is logic for an asset to be created on a rack.
            // Rack is vital to any asset, thus the rackName field is required
        } else if (fieldName.equalsIgnoreCase(RACK_SITE)) {
            // The location carries only the site name.
            LocationDto rackLocationDto = new LocationDto();
            rackLocationDto.setName(fieldValue);
            rackDto.setLocation(rackLocationDto);
            assetDto.setRack(rackDto);
        } else if (fieldName.equalsIgnoreCase(RACK_NAME)) {
            rackDto.setName(fieldValue);
            assetDto.setRack(rackDto);
        } else if (fieldName.equalsIgnoreCase(POSITION)) {
            // For example, "12" sets position 12; an empty cell throws NumberFormatException.
            assetDto.setPosition(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(ORIENTATION) && !fieldValue.isEmpty()) {

            //lookup the enum
            if (CommonUtils.enumLookup(fieldValue, AssetOrientation.class) == null) {
                // A null lookup means the text matches no AssetOrientation constant. The raw cell
                // text is stored when it passes.
                throw new InvalidParameterException(MessageKeys.ASSET_INVALID_ORIENTATION, fieldValue);
            }

            assetDto.setOrientation(fieldValue);
        } else if (fieldName.equalsIgnoreCase(UHEIGHT)) {
            assetDto.setUHeight(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(DEPTH)) {
            assetDto.setDepth(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(WEIGHT)) {
            assetDto.setWeight(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(DERATING_PERCENTAGE)) {
            assetDto.setDeRatingPercentage(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(FACEPLATE_POWER)) {
            assetDto.setFacePlatePower(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(POWER_SOURCE)) {
            assetDto.setPowerSource(fieldValue);
        } else if (fieldName.equalsIgnoreCase(INSTALL_DATE) && !fieldValue.isEmpty()) {
            // A null result means the text is not a readable ISO-8601 date; the error carries both
            // the value and the header name.
            Date date = DateTimeUtils.getDateFromIso8601String(fieldValue);
            if (date == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
            }
            assetDto.setInstallDate(date);
        } else if (fieldName.equalsIgnoreCase(WARRANTY_EXPIRATION) && !fieldValue.isEmpty()) {
            Date date = DateTimeUtils.getDateFromIso8601String(fieldValue);
            if (date == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
            }
            assetDto.setWarrantyExpiration(date);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            //since the contact is an embedded dto on the asset, we need to explicitly create it and populate the field.
            assetDto.setContact(new ContactDto());
            // Each Contact Name cell replaces the contact with a new one that holds only that
            // name; an empty cell still creates a contact whose name is empty.
            assetDto.getContact().setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(STATUS) && !fieldValue.isEmpty()) {

            //lookup the enum
            if (CommonUtils.enumLookup(fieldValue, AssetStatus.class) == null) {
                // Validated the same way as orientation, against AssetStatus.
                throw new InvalidParameterException(MessageKeys.ASSET_INVALID_STATUS, fieldValue);
            }

            assetDto.setStatus(fieldValue);
        } else if (fieldName.equalsIgnoreCase(NOTES)) {
            assetDto.setNotes(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ENCLOSURE) && !fieldValue.isEmpty()) {
            //Since the enclosure is an embedded dto on the asset, we need to explicitly create it and populate the field.
            AssetDto enclosure = new AssetDto();
            // The enclosure is another AssetDto that is given only its name.
            enclosure.setName(fieldValue);
            assetDto.setEnclosure(enclosure);
        } else if (fieldName.equalsIgnoreCase(ENCLOSURE_SLOT) && !fieldValue.isEmpty()) {
            // Set only for a non-empty cell; an empty one ends in the final else and is ignored.
            assetDto.setEnclosureSlot(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(SLOTS) && !fieldValue.isEmpty()) {
            assetDto.setSlots(Integer.parseInt(fieldValue));
        } else {
            // Reached by unrecognised headers and by guarded columns whose cell is empty. Only
            // non-empty values are passed on, and the custom field service returns the collection
            // that replaces the asset's current one.
            if (!fieldValue.isEmpty()) {
                assetDto.setCustomFields(customFieldService.processCustomFieldFromCsv(assetDto.getCustomFields(), fieldName, fieldValue, customFieldNames));
            }
        }
    }
}
