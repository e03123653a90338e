/*
 * Provides CSV import and export support for DTO types. parseCsv turns the text into one DTO per
 * data row, passes each cell to a FieldSetter keyed by the header text, and records each row's
 * success or failure in a CsvParseResult instead of stopping at the first bad row. fromCsv and
 * toCsv convert between text and string arrays; toCsv adds a UTF-8 byte order mark, which fromCsv
 * strips. The remaining helpers encode multi-value cells as comma-joined text and validate
 * headers, numeric formula cells and group paths, throwing CsvParseException or
 * InvalidParameterException with message keys.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CommonCsvParser<T extends BaseDto> {

    protected static final String INNER_FIELD_SEPARATOR = ";";
    protected static final String LIST_FIELD_SEPARATOR = "&";
    /**
     * Eight asterisks; isIgnoredPassword accepts this value and any other run of one or more
     * asterisks.
     */
    protected static final String HIDDEN_FIELD = "********";

    /**
     * Joins the non-null values with single commas and doubles any comma inside a value, so
     * ["a,b", "c"] becomes "a,,b,c". Null values are skipped, and a null or empty list gives "".
     */
    protected String createCsvFieldValueFromList(List<String> listValues) {
        StringBuilder csvListField = new StringBuilder();
        if (listValues != null) {
            for (String listValue : listValues) {
                // Blank values and duplicates are written as they are.
                if (listValue != null) {
                    if (csvListField.length() > 0) {
                        csvListField.append(",");
                    }
                    csvListField.append(listValue.replace(",", ",,"));
                }
            }
        }
        return csvListField.toString();
    }

    /**
     * Undoes createCsvFieldValueFromList. Each ",," is swapped for a placeholder, the text is
     * split on the remaining commas, and the placeholder is turned back into a comma, so "a,,b,c"
     * becomes ["a,b", "c"]. Values are trimmed, String.split drops trailing empty pieces, an empty
     * string gives [""], and null input gives null.
     */
    protected List<String> getListValuesFromCsvFieldValue(String csvListField) {
        List<String> listValues = null;
        if (csvListField != null) {
            String embeddedCommaReplacementPattern = "##^^@@";

            String csvListFieldTemp = csvListField.replace(",,", embeddedCommaReplacementPattern);
            listValues = new ArrayList<>();
            for (String tempListValue : csvListFieldTemp.split(",")) {
                listValues.add(tempListValue.replace(embeddedCommaReplacementPattern, ",").trim());
            }
        }
        return listValues;
    }

    /**
     * Headers are compared ignoring case. ["Name", "name"] therefore fails as a duplicate, naming
     * the second header. A required "NAME" is satisfied by a "name" column, and null
     * requiredHeaders skips the presence check.
     */
    protected void validateHeaderRow(String[] headers, String[] requiredHeaders) {
        List<String> seenHeadersList = new ArrayList<>();
        // Check for duplicate headers first
        for (String header : headers) {
            String headerToLower = header.toLowerCase();
            if (seenHeadersList.contains(headerToLower)) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_DUPLICATE_HEADER, header);
            }
            seenHeadersList.add(headerToLower);
        }

        // Then check that all required headers are present
        if (requiredHeaders != null) {
            for (String requiredHeader : requiredHeaders) {
                String requiredHeaderToLower = requiredHeader.toLowerCase();
                if (!seenHeadersList.contains(requiredHeaderToLower)) {
                    throw new CsvParseException(MessageKeys.CSV_PARSE_MISSING_HEADER, requiredHeader);
                }
            }
        }
    }

    /**
     * Needs a header row plus at least one data row; fewer rows raise CSV_PARSE_EMPTY_FILE. The
     * reader's CsvException is rethrown as IOException.
     */
    protected List<String[]> fromCsv(String csv) throws IOException {
        List<String[]> csvRows;

        // An exported CSV starts with the byte order mark written by toCsv; it is not part of the first header.
        try (CSVReader csvReader = new CSVReader(new StringReader(csv.startsWith("\uFEFF") ? csv.substring(1) : csv))) {
            csvRows = csvReader.readAll();
        } catch (CsvException e) {
            throw new IOException(e.getMessage(), e);
        }

        if (csvRows == null || csvRows.size() < 2) {
            throw new CsvParseException(MessageKeys.CSV_PARSE_EMPTY_FILE);
        }

        //Trim all of the fields to remove extra white space
        for (String[] row : csvRows) {
            // Every cell is trimmed in place, so setters and the number checks below never see
            // surrounding spaces.
            for (int i=0; i < row.length; i++) {
                String value = row[i];
                row[i] = value.trim();
            }
        }
        return csvRows;
    }

    protected String toCsv(List<String[]> csvRows) throws IOException {
        StringWriter stringWriter = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(stringWriter);
        csvWriter.writeAll(csvRows);
        csvWriter.close();

        // The UTF-8 byte order mark is added so spreadsheet programs detect the encoding. The
        // bytes are decoded as UTF-8 so the prefix is correct whatever the platform charset.
        byte[] BOM = {(byte)0xEF,(byte)0xBB,(byte)0xBF};
        // Decoding those three bytes as UTF-8 yields the single character U+FEFF, which is the
        // character fromCsv checks for.
        return new String(BOM, StandardCharsets.UTF_8) + stringWriter;
    }

    /**
     * null becomes an empty cell, strings pass through unchanged, and anything else uses
     * String.valueOf, so 5 becomes "5".
     */
    protected String getCsvValue(Object object) {
        String value;
        if (object == null) {
            value = "";
        } else if (object instanceof String) {
            value = (String) object;
        } else {
            value = String.valueOf(object);
        }
        return value;
    }

    protected boolean isIgnoredPassword(String value) {
        return value.trim().matches("^\\*+$");
    }

    /**
     * A blank value defaults to "0". Otherwise the text is only checked and returned unchanged:
     * "42" is accepted, while "4.2" or "abc" raise CSV_PARSE_INVALID_FORMULA naming the field.
     */
    protected String getNumericFormula( String formulaValue, String fieldName ) {
        if (StringUtils.isNullOrBlank(formulaValue)){
            return "0";
        }

        try {
            Integer.parseInt(formulaValue);
        } catch (NumberFormatException ne) {
            throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_FORMULA, fieldName);
        }

        return formulaValue;
    }

    /**
     * Works like getNumericFormula but accepts any text Double.parseDouble accepts, so "4.2" and
     * "1e3" pass and are returned as written.
     */
    protected String getDecimalFormula( String formulaValue, String fieldName ) {
        if (StringUtils.isNullOrBlank(formulaValue)){
            return "0";
        }

        try {
            Double.parseDouble(formulaValue);
        } catch (NumberFormatException ne) {
            throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_FORMULA, fieldName);
        }

        return formulaValue;
    }

    /**
     * Null input and blank input are rejected up front with different message keys. After that, a
     * bad row never aborts the import: it is recorded as failed and parsing moves on to the next
     * row.
     */
    public CsvParseResult<T> parseCsv (Class<T> dtoClass, String csv, String[] requiredHeaders, FieldSetter<T> setter) throws IOException {
        CsvParseResult<T> parseResult = new CsvParseResult<>();

        if (null == csv) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_NULL_FILE);
        } else if (csv.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_EMPTY_FILE);
        } else {
            List<String[]> csvRows = fromCsv(csv);

            // First row contains header info
            String[] headerRow = csvRows.get(0);
            validateHeaderRow(headerRow, requiredHeaders);

            // rowNum is the zero-based index into the rows with the header at 0, so rowNum + 1 is
            // the line number a user sees, starting at 2 for the first data row.
            for (int rowNum = 1; rowNum < csvRows.size(); rowNum++) {
                T objectDto = null;
                try {
                    String[] csvRow = csvRows.get(rowNum);

                    // Each DTO type needs an accessible no-arg constructor; if one is missing, the
                    // row fails with a null DTO.
                    objectDto = dtoClass.getDeclaredConstructor().newInstance();

                    // Only columns that have a header are set. Extra cells are ignored, and a
                    // short row leaves the remaining fields at their defaults.
                    for (int i = 0; i < Math.min(csvRow.length, headerRow.length); i++) {
                        String fieldName = headerRow[i];
                        String fieldValue = csvRow[i];
                        try {
                            setter.setDtoField(objectDto, fieldName, fieldValue);
                        } catch (NumberFormatException ex) {
                            // Setter errors are mapped to message keys naming the column. Parse
                            // errors already carrying a key keep their own message.
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_NUMBER, ex, fieldName);
                        } catch (InvalidParameterException | CsvParseException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, ex, fieldName);
                        }
                    }

                    parseResult.addRow(rowNum+1, objectDto, "", false);
                }
                catch (Exception e) {
                    // A failed row keeps whatever fields were set before the error, or null if
                    // construction failed.
                    parseResult.addRow(rowNum+1, objectDto, e.getLocalizedMessage(), true);
                    EvoLogger.warning("Could not import row: " + (rowNum+1) + "; " + e.getMessage(), e);
                }
            }
        }
        return parseResult;
    }

    /**
     * Holds one Row per data row, in file order.
     */
    public static class CsvParseResult<T extends BaseDto> {
        private List<Row<T>> rows = new ArrayList<>();

        public CsvParseResult() {}

        public List<Row<T>> getRows() {
            return rows;
        }

        public void setRows(List<Row<T>> rows) {
            this.rows = rows;
        }

        public void addRow(Row<T> row) {
            rows.add(row);
        }

        public void addRow(int rowNumber, T dto, String message, boolean failed) {
            Row<T> row = new Row<>(rowNumber, dto, message, failed);
            rows.add(row);
        }

        public static class Row<T extends BaseDto> {
            private int rowNumber;
            private T dto;
            private String message;
            private boolean failed;

            public Row(int rowNumber, T dto, String message, boolean failed) {
                this.rowNumber = rowNumber;
                this.dto = dto;
                // A null message is stored as "" so readers of the result do not need a null
                // check.
                this.message = message != null? message: "";
                this.failed = failed;
            }

            public int getRowNumber() {
                return rowNumber;
            }

            public void setRowNumber(int rowNumber) {
                this.rowNumber = rowNumber;
            }

            public T getDto() {
                return dto;
            }

            public void setDto(T dto) {
                this.dto = dto;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

            public boolean failed() {
                return failed;
            }

            public void setFailed(boolean failed) {
                this.failed = failed;
            }
        }
    }

    /**
     * Called once per cell, with the header text exactly as written in the file, not lowercased.
     */
    protected interface FieldSetter<T extends BaseDto> {
        void setDtoField(T dto, String fieldName, String fieldValue);
    }

    /**
     * Splits on ";" and looks each path up exactly as given. The root is the text before the first
     * "/", so "Sites/North;Assets/Pumps" yields two ids in that order, while
     * "Sites/North;Sites/South" fails with GROUP_DUPLICATE_ROOT. A path that is missing from the
     * map fails with GROUP_PATH_NOT_FOUND.
     */
    protected List<String> parseGroups(String delimitedGroupList, Map<String, String> groupPathMap) {
        String[] groups = delimitedGroupList.split(";");
        List<String> groupIdList = new ArrayList<>();
        Set<String> rootGroupNames = new HashSet<>();
        for (String path : groups) {
            String groupId = groupPathMap.get(path);
            if (groupId == null) {
                throw new InvalidParameterException(MessageKeys.GROUP_PATH_NOT_FOUND, path);
            }

            // Only one group may be assigned under each root group
            String rootGroupName = path.split("/")[0];
            if (!rootGroupNames.add(rootGroupName)) {
                throw new InvalidParameterException(MessageKeys.GROUP_DUPLICATE_ROOT);
            }

            groupIdList.add(groupId);
        }
        return groupIdList;
    }
}
