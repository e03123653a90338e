package com.fendenex.environet.evo.render;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 *
 * Class used to pull data out of an ReportDTO for use in rendering
 *
 */
@AllArgsConstructor
@Service
class RendererDataHelper {

    private final ReportletDataService reportletDataService;

    /**
     * Returns containers ordered by page number, then y location; containers sharing both keep
     * their input order. Null containers or ones without a reportlet are dropped, and a null
     * report gives an empty list.
     */
    List<ReportletContainerDto> sortReportletContainers(ReportDto reportDto) {
        List<ReportletContainerDto> containerList = new ArrayList<>();

        if (reportDto != null && reportDto.getReportletContainers() != null) {
            // TreeMap keys sort ascending, which gives the ordering; a null page number or y
            // location would throw on insertion.
            Map<Integer, Map<Integer, List<ReportletContainerDto>>> sortedReportletContainers = new TreeMap<>();
            for (ReportletContainerDto container : reportDto.getReportletContainers()) {
                if (container != null && container.getReportlet() != null) {

                    //If treemap does not contain an entry for the page, add it
                    if (!sortedReportletContainers.containsKey(container.getPageNumber())) {
                        sortedReportletContainers.put(container.getPageNumber(), new TreeMap<>());
                    }

                    //Retrieve the inner tree map holding groups of potential side by side containers
                    Map<Integer, List<ReportletContainerDto>> yLocationContainers = sortedReportletContainers.get(container.getPageNumber());

                    //If the inner holder of lists contains no containers at that y location, add it
                    if (!yLocationContainers.containsKey(container.getYLocation())) {
                        yLocationContainers.put(container.getYLocation(), new ArrayList<>());
                    }

                    //Add the container to the list
                    yLocationContainers.get(container.getYLocation()).add(container);
                }
            }

            //Iterate through each container in order to add to list. We iterate the values in order to make sure we
            // are in order by pageNumber, then yLocation
            for (Map<Integer, List<ReportletContainerDto>> containersInPage : sortedReportletContainers.values()) {
                for (List<ReportletContainerDto> containersInYLocation : containersInPage.values()) {
                    containerList.addAll(containersInYLocation);
                }
            }
        }
        return containerList;
    }

    /**
     * Returns the content for a table (String[][]), where the first index is the row number (where 0 is the header row)
     *
     * @param reportletDto The ReportletDto to retrieve data from
     * @return String[][] of the full content
     */
    String[][] getTableContent(ReportletDto reportletDto) {
        // With no data, no table data or no headers, the result has zero rows, so callers must not
        // assume a header row exists.
        String[][] fullContent = new String[0][0];
        ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

        if (reportletDataDto != null && reportletDataDto.getTableData() != null) {
            ReportletDataDto.TableData tableData = reportletDataDto.getTableData();

            if (tableData.getHeaders() != null) {
                // Header count fixes the column count: longer rows are cut to it, shorter rows and
                // null cells become empty strings.
                int columnCount = tableData.getHeaders().size();

                //Get a list of all rows
                int rowCount = 0;
                List<List<String>> tableContent = new ArrayList<>();
                if (tableData.getRows() != null) {
                    rowCount += tableData.getRows().size();
                    tableContent.addAll(tableData.getRows());
                }
                if (tableData.getSummaryRows() != null) {
                    rowCount += tableData.getSummaryRows().size();
                    // Summary rows follow the regular rows, so they occupy the last rows of the
                    // result.
                    tableContent.addAll(tableData.getSummaryRows());
                }

                //fullContent includes one row for the header of each column
                fullContent = new String[rowCount + 1][columnCount];

                //Add headers to the content
                for (int i = 0; i < tableData.getHeaders().size(); ++i) {
                    String header = tableData.getHeaders().get(i);
                    fullContent[0][i] = header;
                }

                /*
                    This block sets the content of the String[][] by iterating each row, then each value in each row and
                        adding it to the appropriate location in the String[][]. The row index fullContent[i + 1] begins at
                        position 1 to skip the header row.
                */
                for (int i = 0; i < tableContent.size(); ++i) {
                    List<String> vals = tableContent.get(i);
                    for (int j = 0; j < tableData.getHeaders().size(); ++j) {

                        String value;
                        if (vals.size() > j) {
                            //If not null, value = val, else value = a blank string
                            value = vals.get(j) != null ? vals.get(j) : "";
                        } else {
                            value = "";
                        }
                        fullContent[i + 1][j] = value;
                    }
                }
            }
        }

        return fullContent;
    }
}
