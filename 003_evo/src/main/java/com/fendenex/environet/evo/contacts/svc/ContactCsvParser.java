/*
 * Turns contact DTOs into CSV text and CSV text back into contact DTOs, using the CommonCsvParser
 * helpers getCsvValue, toCsv and parseCsv. Export writes HEADERS as the first row, then one row
 * per DTO with its values in the same column order. Import passes the base parser the DTO class,
 * Name as the one required column, and setDtoField to fill one field per cell by its header. The
 * same four name constants label the exported columns and pick the imported ones.
 */
package com.fendenex.environet.evo.contacts.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Exports contact DTOs to CSV and imports CSV rows as contact DTOs.
 */
@Service
public class ContactCsvParser extends CommonCsvParser<ContactDto> {

    /**
     * Header names used in both directions; renaming one changes the exported header and also
     * which import column fills that field.
     */
    private static final String NAME = "Name";
    private static final String COMPANY = "Company";
    private static final String PHONE = "Phone";
    private static final String EMAIL = "Email";

    /**
     * Export column order; the row values in convertToCsv follow it.
     */
    private static final String[] HEADERS = {NAME, COMPANY, PHONE, EMAIL};

    /**
     * A null or empty list still gives a CSV with the header row alone; each value passes through
     * getCsvValue before toCsv joins the rows.
     */
    public String convertToCsv(List<ContactDto> contactDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(HEADERS);
        if (contactDtoList != null) {
            for (ContactDto contactDto : contactDtoList) {
                csvRows.add(new String[]{
                        getCsvValue(contactDto.getName()),
                        getCsvValue(contactDto.getCompany()),
                        getCsvValue(contactDto.getPhone()),
                        getCsvValue(contactDto.getEmail())
                });
            }
        }
        return toCsv(csvRows);
    }

    /**
     * Parses the CSV into contact DTOs; the Name column is required, other columns are ignored.
     */
    public CsvParseResult<ContactDto> parseCsv(String csv) throws IOException {
        // Only Name is listed as required; Company, Phone and Email columns are optional.
        return parseCsv(ContactDto.class, csv, new String[]{NAME}, this::setDtoField);
    }

    private void setDtoField(ContactDto contactDto, String fieldName, String fieldValue) {
        // Headers match ignoring case, so "EMAIL" or "email" both fill the email; a header
        // matching none of the four falls through and leaves the DTO unchanged.
        if (fieldName.equalsIgnoreCase(NAME)) {
            contactDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(COMPANY)) {
            contactDto.setCompany(fieldValue);
        } else if (fieldName.equalsIgnoreCase(PHONE)) {
            contactDto.setPhone(fieldValue);
        } else if (fieldName.equalsIgnoreCase(EMAIL)) {
            contactDto.setEmail(fieldValue);
        }
    }
}
