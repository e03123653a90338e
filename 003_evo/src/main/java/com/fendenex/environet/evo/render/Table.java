package com.fendenex.environet.evo.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A table laid out for a PDF page: each column gets an equal share of the table width, and each
 * row is as tall as its longest wrapped cell in the body font of the PdfTableRenderer. Row 0 is
 * the header row. Parts of the table are turned into JTables (header repeated) to be drawn as
 * images.
 */
class Table {

    private final PdfTableRenderer renderer;
    private final float tableWidth;
    private final String[] columnHeaders;
    private final List<Row> rows = new ArrayList<>();
    private List<String> summaryRowLabels = new ArrayList<>();

    Table(PdfTableRenderer renderer, float tableWidth, String[] columnHeaders) throws IOException {
        this.renderer = renderer;
        this.tableWidth = tableWidth;
        this.columnHeaders = columnHeaders;
        // Row 0 is the header row; setContent keeps it and getHeaderHeight reads it, so it must
        // exist before any content is set.
        rows.add(new Row(columnHeaders, true));
    }

    /**
     * The content's row 0 is its header row (already given to the constructor) and is skipped;
     * rows whose first cell is one of the summary row labels are drawn in bold.
     */
    void setContent(String[][] content, List<String> summaryRowLabels) throws IOException {
        this.summaryRowLabels = summaryRowLabels != null ? summaryRowLabels : new ArrayList<>();
        // Drops the body rows of any earlier content but keeps the header, so calling setContent
        // again replaces the body instead of appending to it.
        rows.subList(1, rows.size()).clear();
        for (int i = 1; i < content.length; i++) {
            String[] cells = content[i];
            // An empty row can't be a summary row, as it has no first cell to match.
            boolean summary = cells.length > 0 && this.summaryRowLabels.contains(cells[0]);
            rows.add(new Row(cells, summary));
        }
    }

    List<Row> getRows() {
        return rows;
    }

    float getHeaderHeight() {
        return rows.get(0).getHeight();
    }

    /**
     * The rows from startRow to stopRow (both included) under the header, sized in PDF points.
     */
    JTable convertToJTable(int startRow, int stopRow) {
        int columnCount = columnHeaders.length;
        // startRow and stopRow index into rows, where 0 is the header; e.g. rows 3 to 5 give a
        // 3-row model.
        Object[][] data = new Object[stopRow - startRow + 1][columnCount];
        for (int i = startRow; i <= stopRow; i++) {
            String[] cells = rows.get(i).getCells();
            for (int j = 0; j < columnCount; j++) {
                // Short rows and null cells become empty strings, so every row has one value per
                // header column.
                data[i - startRow][j] = j < cells.length && cells[j] != null ? cells[j] : "";
            }
        }

        JTable table = new JTable(new DefaultTableModel(data, columnHeaders));
        // Swing fonts take whole-number sizes, so the PDF body size is rounded.
        Font bodyFont = new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(renderer.BODY_FONT_SIZE));
        Font boldFont = bodyFont.deriveFont(Font.BOLD);
        table.setFont(bodyFont);
        table.setGridColor(Color.GRAY);
        table.setShowGrid(true);
        // Passing startRow lets the renderer map a JTable row back to its Row to find whether it
        // is bold.
        table.setDefaultRenderer(Object.class, new WrappingRenderer(bodyFont, boldFont, startRow));

        // Each column is rounded on its own; e.g. a width of 500 over 3 columns gives 166.67,
        // rounded to 167, so the table is 501 wide.
        int columnWidth = Math.round(getColumnWidth());
        for (int j = 0; j < columnCount; j++) {
            table.getColumnModel().getColumn(j).setWidth(columnWidth);
            table.getColumnModel().getColumn(j).setPreferredWidth(columnWidth);
        }
        int height = 0;
        for (int i = startRow; i <= stopRow; i++) {
            int rowHeight = Math.round(rows.get(i).getHeight());
            // Row heights come from the PDF wrapping rather than from Swing, so the image takes
            // the space the rows were measured for.
            table.setRowHeight(i - startRow, rowHeight);
            height += rowHeight;
        }
        int width = columnWidth * columnCount;
        table.setSize(width, height);

        JTableHeader header = table.getTableHeader();
        header.setFont(boldFont);
        header.setSize(width, Math.round(getHeaderHeight()));
        header.setPreferredSize(new Dimension(width, Math.round(getHeaderHeight())));
        // A firstRow of -1 marks header cells: always bold, on a grey background.
        header.setDefaultRenderer(new WrappingRenderer(boldFont, boldFont, -1));
        return table;
    }

    private float getColumnWidth() {
        // With no columns, the whole width goes to one column instead of dividing by zero.
        return tableWidth / Math.max(1, columnHeaders.length);
    }

    /**
     * The text of a cell broken into lines that fit the column (a word longer than the column
     * keeps a line of its own).
     */
    private List<String> wrap(String text) throws IOException {
        List<String> lines = new ArrayList<>();
        // The text has to fit inside the cell margin on both sides.
        float maxWidth = getColumnWidth() - 2 * renderer.CELL_MARGIN;
        // Null text counts as one empty line; each "\n" starts a new line, but String.split drops
        // trailing empty parts, so trailing newlines add no lines.
        for (String paragraph : (text == null ? "" : text).split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always kept, even when it is wider than the column.
                if (line.length() > 0 && textWidth(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private float textWidth(String text) throws IOException {
        // Characters outside printable ASCII are measured as "?"; font widths are in 1/1000 units,
        // e.g. 500 units at size 10 is 5 points.
        return renderer.BODY_FONT.getStringWidth(text.replaceAll("[^\\x20-\\x7E]", "?")) / 1000 * renderer.BODY_FONT_SIZE;
    }

    class Row {
        private final String[] cells;
        private final boolean bold;
        private final float height;

        Row(String[] cells, boolean bold) throws IOException {
            this.cells = cells != null ? cells : new String[0];
            this.bold = bold;
            // At least one line, even for a row with no cells or only empty cells.
            int lineCount = 1;
            for (String cell : this.cells) {
                lineCount = Math.max(lineCount, wrap(cell).size());
            }
            this.height = lineCount * (renderer.BODY_FONT_HEIGHT + renderer.BODY_INTER_LINE_SPACING)
                    + 2 * renderer.CELL_MARGIN + renderer.LINE_THICKNESS;
        }

        String[] getCells() {
            return cells;
        }

        boolean isBold() {
            return bold;
        }

        float getHeight() {
            return height;
        }
    }

    /**
     * Draws a cell as wrapped text; the rows of the table (counted from firstRow) that are bold
     * rows get the bold font.
     */
    private class WrappingRenderer implements TableCellRenderer {
        private final Font font;
        private final Font boldFont;
        private final int firstRow;

        WrappingRenderer(Font font, Font boldFont, int firstRow) {
            this.font = font;
            this.boldFont = boldFont;
            this.firstRow = firstRow;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            JTextArea textArea = new JTextArea(value == null ? "" : value.toString());
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            // firstRow + row turns the JTable's row index back into an index into rows.
            boolean bold = firstRow < 0 || rows.get(firstRow + row).isBold();
            textArea.setFont(bold ? boldFont : font);
            textArea.setBackground(firstRow < 0 ? new Color(0xE8, 0xE8, 0xE8) : Color.WHITE);
            textArea.setForeground(Color.BLACK);
            int margin = Math.round(renderer.CELL_MARGIN);
            textArea.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(Color.GRAY, 1),
                    javax.swing.BorderFactory.createEmptyBorder(margin, margin, margin, margin)));
            return textArea;
        }
    }
}
