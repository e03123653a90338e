/*
 * Writes group DTOs as CSV with a header row followed by one row per group, and reads such CSV
 * back through CommonCsvParser. The parser requires the Path column and hands each cell to
 * setDtoField. Site and contact travel by name only, in both directions.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Converts groups to and from CSV. A group is named by its path (root name to group name joined by
 * "/"); its name is the last segment of the path.
 */
@Service
public class GroupCsvParser extends CommonCsvParser<GroupDto> {

    private static final String PATH = "Path";
    private static final String DESCRIPTION = "Description";
    private static final String SITE = "Site";
    private static final String CONTACT_NAME = "Contact Name";

    /**
     * Headers are filled in the static block, and their order must match the order in which
     * convertToCsv adds row values.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static {
        HEADERS.add(PATH);
        HEADERS.add(DESCRIPTION);
        HEADERS.add(SITE);
        HEADERS.add(CONTACT_NAME);
    }

    public String convertToCsv(List<GroupDto> groupDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(HEADERS.toArray(new String[0]));
        // A null list gives a CSV with only the header row.
        if (groupDtoList != null) {
            for (GroupDto groupDto : groupDtoList) {
                List<String> row = new ArrayList<>();
                row.add(getCsvValue(groupDto.getPath()));
                row.add(getCsvValue(groupDto.getDescription()));
                // A missing site or contact is written as an empty cell.
                row.add(groupDto.getLocation() == null ? "" : getCsvValue(groupDto.getLocation().getName()));
                row.add(groupDto.getContact() == null ? "" : getCsvValue(groupDto.getContact().getName()));
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    public CsvParseResult<GroupDto> parseCsv(String csv) throws IOException {
        return parseCsv(GroupDto.class, csv, new String[]{PATH}, this::setDtoField);
    }

    /**
     * Header names match case-insensitively, and unknown headers change nothing. For a value
     * without "/", the whole value, trimmed, becomes the name: " Top " gives the name "Top" while
     * the path stays " Top ".
     */
    private void setDtoField(GroupDto groupDto, String fieldName, String fieldValue) {
        if (fieldName.equalsIgnoreCase(PATH)) {
            groupDto.setPath(fieldValue);
            // The name is the last segment, for example "A/B/C" gives "C".
            groupDto.setName(fieldValue.substring(fieldValue.lastIndexOf('/') + 1).trim());
        } else if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
            groupDto.setDescription(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SITE)) {
            // The site and contact each become a new DTO holding only the name read from the cell.
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            groupDto.setLocation(locationDto);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            ContactDto contactDto = new ContactDto();
            contactDto.setName(fieldValue);
            groupDto.setContact(contactDto);
        }
    }
}
