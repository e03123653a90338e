package com.fendenex.environet.evo.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.swing.JTable;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Service;

/**
 *
 * Class used to render table elements to a PDF from a JTable image
 *
 */
@Service
@AllArgsConstructor
public class PdfTableRenderer {

    private final RendererImageHelper rendererImageHelper;

    /**
     * Standard Helvetica needs no embedding; its bounding-box height is in 1/1000 text-space
     * units, so dividing by 1000 and multiplying by the size gives points.
     */
    final PDFont BODY_FONT = PDType1Font.HELVETICA;
    final float BODY_FONT_SIZE = 10;
    final float BODY_FONT_HEIGHT = BODY_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * BODY_FONT_SIZE;
    final float BODY_INTER_LINE_SPACING = BODY_FONT_HEIGHT * .375F;

    final float LINE_THICKNESS = .2F;
    final float CELL_MARGIN = 2;

    /**
     *
     * @param pdfReportRenderer The PdfReportRenderer doing the rendering
     * @param pdfTableProperties Properties of the table
     * @param startX The x location the table starts at
     * @param startY The y location the table starts at
     * @param scale The scale used when rendering the table into an image
     * @return Returns the final y location the table was rendered to
     * @throws IOException
     */
    public float render(PdfReportRenderer pdfReportRenderer, PdfTableProperties pdfTableProperties, float startX, float startY, float scale) throws IOException {
        //Get the content stream to render to
        PDPageContentStream contentStream = pdfReportRenderer.getContentStreamForPage(pdfTableProperties.getCurrentPage(), pdfTableProperties.isLandscape());

        //Iterate rows and check if the table has to be broken off before the next row
        // (then draw the portion of the table on this page and start a new page).

        //Create table to render
        Table table = new Table(this, pdfTableProperties.getTableWidth(), pdfTableProperties.getColumnHeaders());
        table.setContent(pdfTableProperties.getContent(), pdfTableProperties.getSummaryRowLabels());

        // Initial position and available page height
        float nextY = startY;
        // Space for the title line sits above the table, then the header row; 36 points are kept
        // free as a bottom margin.
        nextY -= PdfReportRenderer.TITLE_FONT_HEIGHT;
        nextY -= table.getHeaderHeight();
        float availablePageHeight = nextY - 36;

        List<Table.Row> rows = table.getRows();

        // Row 0 of the table rows is the header, so data rows start at index 1 and the header is
        // drawn by every JTable portion.
        int startRow = 1;
        float tableHeight = table.getHeaderHeight();
        for (int stopRow = 1; stopRow < rows.size(); ++stopRow) {
            // The final row goes through the overflow check as well, so the last portion starts
            // on a new page when it does not fit the remaining space.
            if (stopRow > startRow && tableHeight + rows.get(stopRow).getHeight() > availablePageHeight) {
                //Render this table portion, start a new page
                JTable renderTable = table.convertToJTable(startRow, stopRow - 1);
                BufferedImage image = rendererImageHelper.createImageFromJTable(renderTable, scale);
                PDImageXObject xImage = LosslessFactory.createFromImage(pdfTableProperties.getDoc(), image);
                contentStream.drawImage(xImage, startX, nextY - renderTable.getHeight(), renderTable.getWidth(), renderTable.getHeight());

                startRow = stopRow;
                contentStream = addPage(pdfReportRenderer, pdfTableProperties);
                // A fresh page has no title above the table, so only the top margin and header
                // height are subtracted.
                nextY = PdfReportRenderer.PAGE_RECTANGLE.getHeight() - 36;
                nextY -= table.getHeaderHeight();
                availablePageHeight = nextY - 36;
                tableHeight = table.getHeaderHeight();
            }
            if (stopRow + 1 >= rows.size()) {
                //Last row. Render the remaining part of the table
                JTable renderTable = table.convertToJTable(startRow, stopRow);
                BufferedImage image = rendererImageHelper.createImageFromJTable(renderTable, scale);
                PDImageXObject xImage = LosslessFactory.createFromImage(pdfTableProperties.getDoc(), image);

                // Only this branch moves nextY past the drawn image, so the returned y is the
                // bottom of the final portion.
                nextY = nextY - (float)renderTable.getHeight();
                contentStream.drawImage(xImage, startX, nextY, renderTable.getWidth(), renderTable.getHeight());
            }
            // Runs for the row that triggered a page break too, after tableHeight was reset to the
            // header height.
            tableHeight += rows.get(stopRow).getHeight();
        }

        return nextY;
    }

    private PDPageContentStream addPage(PdfReportRenderer pdfReportRenderer, PdfTableProperties pdfTableProperties) throws IOException {
        PDPage newPage = pdfReportRenderer.addPage(pdfTableProperties.isLandscape());
        return pdfReportRenderer.getContentStreamForPage(newPage, pdfTableProperties.isLandscape());
    }

    @Data
    public static class PdfTableProperties {
        private PDDocument doc;
        private PDPage currentPage;
        private float tableWidth;
        private String[] columnHeaders;
        private String[][] content;
        private List<String> summaryRowLabels;
        private boolean isLandscape;
    }

}
