/*
 * Converts control group DTOs to CSV text and back. convertToCsv writes a header row and then one
 * row per group, reducing each point, asset and rack to its path. parseCsv passes the inherited
 * parser the DTO class, the single required column and setDtoField, which fills one DTO field per
 * header and cell value. On import, each member DTO carries only its path and no other field.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ControlGroupDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * CSV export and import of control groups. The members are listed by their paths, several in one
 * cell (see createCsvFieldValueFromList); ControlGroupService looks the paths up.
 */
@Service
public class ControlGroupCsvParser extends CommonCsvParser<ControlGroupDto> {

    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String POINTS = "Points";
    private static final String ASSETS = "Assets";
    private static final String RACKS = "Racks";

    /**
     * Column order for export; the value array built in convertToCsv must list its values in this
     * same order, or cells land under the wrong header.
     */
    private static final String[] HEADERS = {NAME, DESCRIPTION, POINTS, ASSETS, RACKS};

    public String convertToCsv(List<ControlGroupDto> controlGroupDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(HEADERS);
        // A null list still yields a CSV containing the header row only.
        if (controlGroupDtoList != null) {
            for (ControlGroupDto controlGroupDto : controlGroupDtoList) {
                List<String> pointPaths = new ArrayList<>();
                List<String> assetPaths = new ArrayList<>();
                List<String> rackPaths = new ArrayList<>();
                // Groups with a null member list get an empty path list rather than a skipped
                // cell, so every row keeps all five columns.
                if (controlGroupDto.getPoints() != null) {
                    controlGroupDto.getPoints().forEach(p -> pointPaths.add(p.getPointPath()));
                }
                if (controlGroupDto.getAssets() != null) {
                    controlGroupDto.getAssets().forEach(a -> assetPaths.add(a.getPath()));
                }
                if (controlGroupDto.getRacks() != null) {
                    controlGroupDto.getRacks().forEach(r -> rackPaths.add(r.getPath()));
                }
                // Values follow HEADERS order: name, description, then the point, asset and rack
                // path cells.
                csvRows.add(new String[]{
                        controlGroupDto.getName(),
                        getCsvValue(controlGroupDto.getDescription()),
                        createCsvFieldValueFromList(pointPaths),
                        createCsvFieldValueFromList(assetPaths),
                        createCsvFieldValueFromList(rackPaths)});
            }
        }
        return toCsv(csvRows);
    }

    /**
     * Name is the required column; an empty member cell leaves that member list unset, so an
     * update from the row keeps the group's present members.
     */
    public CsvParseResult<ControlGroupDto> parseCsv(String csv) throws IOException {
        return parseCsv(ControlGroupDto.class, csv, new String[]{NAME}, this::setDtoField);
    }

    /**
     * Column names match case-insensitively, so a header "points" also fills the points. Name and
     * Description are tested before the blank check, so a blank cell still sets them. A column not
     * listed here is silently ignored.
     */
    private void setDtoField(ControlGroupDto controlGroupDto, String fieldName, String fieldValue) {
        if (fieldName.equalsIgnoreCase(NAME)) {
            controlGroupDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
            controlGroupDto.setDescription(fieldValue);
        } else if (StringUtils.isNullOrBlank(fieldValue)) {
            return;
        } else if (fieldName.equalsIgnoreCase(POINTS)) {
            // Each path from the cell becomes a PointDto with only pointPath set; a cell holding
            // two paths gives a list of two such DTOs that replaces any earlier list.
            List<PointDto> points = new ArrayList<>();
            for (String path : getListValuesFromCsvFieldValue(fieldValue)) {
                PointDto pointDto = new PointDto();
                pointDto.setPointPath(path);
                points.add(pointDto);
            }
            controlGroupDto.setPoints(points);
        } else if (fieldName.equalsIgnoreCase(ASSETS)) {
            List<AssetDto> assets = new ArrayList<>();
            for (String path : getListValuesFromCsvFieldValue(fieldValue)) {
                AssetDto assetDto = new AssetDto();
                assetDto.setPath(path);
                assets.add(assetDto);
            }
            controlGroupDto.setAssets(assets);
        } else if (fieldName.equalsIgnoreCase(RACKS)) {
            List<RackDto> racks = new ArrayList<>();
            for (String path : getListValuesFromCsvFieldValue(fieldValue)) {
                RackDto rackDto = new RackDto();
                rackDto.setPath(path);
                racks.add(rackDto);
            }
            controlGroupDto.setRacks(racks);
        }
    }
}
