/*
 * Both public entry points gather reportlets and pass them to createWorkbook. It builds one XSSF
 * workbook in memory, fetches each reportlet's data from the ReportletDataService, and hands each
 * new sheet to writeData. writeData picks a single layout, checking table data first, then
 * categories with series, then series alone, then string data. The first of these that is present
 * decides the layout. A date cell style and a set of used sheet names are made once per workbook
 * and shared by all its sheets; the workbook is written to a byte array and closed when done.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Renders reports and reportlets to Excel workbooks (.xlsx, Apache POI): a sheet per reportlet,
 * named after its title, holding its data:
 * <ul>
 * <li>a table as it is (headers, rows, summary rows);</li>
 * <li>data by category (bar, pie) as a row per category with a column per series;</li>
 * <li>other series as a row per value: series name, time (when the value has one) and value;</li>
 * <li>text (user text, simple values) in one cell.</li>
 * </ul>
 * User images have no data and get no sheet. A workbook always has at least one sheet.
 */
@Service
public class XlsReportRenderer {

    /**
     * Excel format code: the "mm" right after "hh" is read by Excel as minutes, while the "mm"
     * after "yyyy" is the month.
     */
    private static final String DATE_FORMAT = "yyyy-mm-dd hh:mm:ss";

    private final RendererDataHelper rendererDataHelper;
    private final ReportletDataService reportletDataService;

    public XlsReportRenderer(RendererDataHelper rendererDataHelper, ReportletDataService reportletDataService) {
        this.rendererDataHelper = rendererDataHelper;
        this.reportletDataService = reportletDataService;
    }

    /**
     * Sheets follow the order that sortReportletContainers returns; the report title is used only
     * to name the fallback sheet when no reportlet makes one.
     */
    public byte[] createXlsForReport(ReportDto reportDto) throws IOException {
        List<ReportletDto> reportlets = new ArrayList<>();
        for (ReportletContainerDto container : rendererDataHelper.sortReportletContainers(reportDto)) {
            reportlets.add(container.getReportlet());
        }
        return createWorkbook(reportlets, reportDto != null ? reportDto.getTitle() : null);
    }

    /**
     * A lone user image reportlet gets no sheet of its own, so its title names the fallback sheet
     * instead.
     */
    public byte[] createXlsForReportlet(ReportletDto reportletDto) throws IOException {
        return createWorkbook(List.of(reportletDto), reportletDto.getTitle());
    }

    // Private Methods ========================================================

    private byte[] createWorkbook(List<ReportletDto> reportlets, String title) throws IOException {
        try (Workbook workbook = new XSSFWorkbook()) {
            // A single style is shared by every date cell of the workbook rather than creating a
            // new style per cell.
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(DATE_FORMAT));
            // Names are stored lowercased because Excel treats sheet names that differ only in
            // case as the same name.
            Set<String> sheetNames = new HashSet<>();

            for (ReportletDto reportlet : reportlets) {
                ReportletChartType chartType = CommonUtils.enumLookup(reportlet.getChartType(), ReportletChartType.class);
                if (chartType == ReportletChartType.USER_IMAGE) {
                    continue;
                }
                ReportletDataDto data = reportletDataService.getReportletData(reportlet);
                Sheet sheet = workbook.createSheet(uniqueSheetName(reportlet.getTitle(), sheetNames));
                writeData(sheet, data, dateStyle);
            }
            // This happens when there are no reportlets or all of them are user images; the empty
            // sheet keeps the file openable.
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet(uniqueSheetName(title, sheetNames));
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private void writeData(Sheet sheet, ReportletDataDto data, CellStyle dateStyle) {
        int rowIndex = 0;
        // The checks are exclusive: data that has table data is written as a table even if it also
        // has series.
        if (data.getTableData() != null) {
            ReportletDataDto.TableData tableData = data.getTableData();
            rowIndex = writeRow(sheet, rowIndex, tableData.getHeaders());
            if (tableData.getRows() != null) {
                for (List<String> row : tableData.getRows()) {
                    rowIndex = writeRow(sheet, rowIndex, row);
                }
            }
            if (tableData.getSummaryRows() != null) {
                for (List<String> row : tableData.getSummaryRows()) {
                    rowIndex = writeRow(sheet, rowIndex, row);
                }
            }
        } else if (data.getCategories() != null && data.getSeries() != null) {
            // For example, categories [Mon, Tue] with series A and B give a header row Name, A, B,
            // then row Mon with the first point of A and of B, then row Tue with the second
            // points.
            Row header = sheet.createRow(rowIndex++);
            header.createCell(0).setCellValue("Name");
            for (int s = 0; s < data.getSeries().size(); s++) {
                header.createCell(s + 1).setCellValue(data.getSeries().get(s).getName());
            }
            for (int c = 0; c < data.getCategories().size(); c++) {
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(data.getCategories().get(c));
                for (int s = 0; s < data.getSeries().size(); s++) {
                    ReportletDataDto.DataPoint dataPoint = data.getSeries().get(s).getDataPointAtIndex(c);
                    // A missing point or a point without y leaves that cell blank, so the other
                    // columns stay under their series.
                    if (dataPoint != null && dataPoint.getY() != null) {
                        row.createCell(s + 1).setCellValue(dataPoint.getY());
                    }
                }
            }
        } else if (data.getSeries() != null) {
            // Each data point of each series becomes one row under this header, with the series
            // name repeated on every row.
            rowIndex = writeRow(sheet, rowIndex, List.of("Series", "Time", "Value"));
            for (ReportletDataDto.Series series : data.getSeries()) {
                if (series.getData() == null) {
                    continue;
                }
                for (ReportletDataDto.DataPoint dataPoint : series.getData()) {
                    Row row = sheet.createRow(rowIndex++);
                    row.createCell(0).setCellValue(series.getName());
                    // x is read as milliseconds since the epoch and shown with the shared date
                    // style; a point without x leaves the Time cell blank.
                    if (dataPoint.getX() != null) {
                        row.createCell(1).setCellValue(new Date(dataPoint.getX().longValue()));
                        row.getCell(1).setCellStyle(dateStyle);
                    }
                    // A numeric y is written as a number; otherwise the point's name, if any, is
                    // written as text in the same column.
                    if (dataPoint.getY() != null) {
                        row.createCell(2).setCellValue(dataPoint.getY());
                    } else if (dataPoint.getName() != null) {
                        row.createCell(2).setCellValue(dataPoint.getName());
                    }
                }
            }
        } else if (data.getStringData() != null) {
            sheet.createRow(rowIndex).createCell(0).setCellValue(data.getStringData());
        }
    }

    /**
     * A null list still writes an empty row and advances the index, and null values become empty
     * strings, so later cells keep their column positions.
     */
    private static int writeRow(Sheet sheet, int rowIndex, List<String> values) {
        Row row = sheet.createRow(rowIndex);
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                row.createCell(i).setCellValue(values.get(i) != null ? values.get(i) : "");
            }
        }
        return rowIndex + 1;
    }

    /**
     * A sheet name made safe (at most 31 characters, none of []:*?/\) and not yet used, with a
     * number added when needed; "Sheet" for no title.
     */
    private static String uniqueSheetName(String title, Set<String> used) {
        // createSafeSheetName cuts the name to 31 characters and replaces characters Excel does
        // not allow in sheet names.
        String base = WorkbookUtil.createSafeSheetName(title == null || title.isBlank() ? "Sheet" : title);
        String name = base;
        // Example: a second "Sales" becomes "Sales (2)" and a third "Sales (3)". For a
        // 31-character base, the suffix " (2)" is 4 characters, so the base is cut to 27 and the
        // result stays at 31.
        for (int i = 2; !used.add(name.toLowerCase()); i++) {
            String suffix = " (" + i + ")";
            name = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        return name;
    }
}
