/*
 * Exports location DTOs as CSV with a fixed header row and one row per location. It imports CSV
 * through CommonCsvParser, which calls setDtoField for each cell of a row. The contact is the only
 * nested object, and it is written and read by name.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Exports location (site) DTOs to CSV and imports CSV rows as location DTOs; the contact is
 * written and read by name.
 */
@Service
public class LocationCsvParser extends CommonCsvParser<LocationDto> {

    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String ADDRESS = "Address";
    private static final String CITY = "City";
    private static final String STATE = "State";
    private static final String ZIP = "Zip";
    private static final String CONTACT_NAME = "Contact Name";

    /**
     * Export column order; the row values in convertToCsv follow it.
     */
    private static final String[] HEADERS = {NAME, DESCRIPTION, ADDRESS, CITY, STATE, ZIP, CONTACT_NAME};

    public String convertToCsv(List<LocationDto> locationDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        // The header row comes first, so a null or empty list produces a CSV of headers only.
        csvRows.add(HEADERS);
        if (locationDtoList != null) {
            for (LocationDto locationDto : locationDtoList) {
                // Each value is passed through getCsvValue in HEADERS order. A missing contact
                // gives an empty cell, so every row has exactly seven cells.
                csvRows.add(new String[]{
                        getCsvValue(locationDto.getName()),
                        getCsvValue(locationDto.getDescription()),
                        getCsvValue(locationDto.getAddress()),
                        getCsvValue(locationDto.getCity()),
                        getCsvValue(locationDto.getState()),
                        getCsvValue(locationDto.getZip()),
                        locationDto.getContact() == null ? "" : getCsvValue(locationDto.getContact().getName())
                });
            }
        }
        return toCsv(csvRows);
    }

    /**
     * Parses the CSV into location DTOs; the Name column is required, other columns are ignored.
     * The contact is set by name only; the service looks up its id.
     */
    public CsvParseResult<LocationDto> parseCsv(String csv) throws IOException {
        return parseCsv(LocationDto.class, csv, new String[]{NAME}, this::setDtoField);
    }

    /**
     * Headers match case-insensitively, so a column titled "zip" fills the Zip field. Headers that
     * match no constant are ignored, and values are stored exactly as parsed, without trimming.
     */
    private void setDtoField(LocationDto locationDto, String fieldName, String fieldValue) {
        if (fieldName.equalsIgnoreCase(NAME)) {
            locationDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
            locationDto.setDescription(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ADDRESS)) {
            locationDto.setAddress(fieldValue);
        } else if (fieldName.equalsIgnoreCase(CITY)) {
            locationDto.setCity(fieldValue);
        } else if (fieldName.equalsIgnoreCase(STATE)) {
            locationDto.setState(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ZIP)) {
            locationDto.setZip(fieldValue);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            // A fresh ContactDto holding only the name is attached, and any contact set earlier on
            // the DTO is replaced.
            ContactDto contactDto = new ContactDto();
            contactDto.setName(fieldValue);
            locationDto.setContact(contactDto);
        }
    }
}
