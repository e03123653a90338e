package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Service;

/**
 * Renders a report to PDF: the report's title and description, then its reportlets in page and
 * top-to-bottom order (RendererDataHelper), each under its title and across the page width. A
 * reportlet that asks for a page number higher than the current page starts a new page, and a
 * reportlet that does not fit in what is left of a page goes to the next one. Tables are drawn by
 * the PdfTableRenderer (breaking across pages), user text and simple values as text, and charts
 * and user images as images; a chart the export server cannot draw is left out with a warning in
 * the log.
 * <p>
 * One report is rendered at a time; the document being built is held here while it is.
 */
@Service
public class PdfReportRenderer {

    public static final PDRectangle PAGE_RECTANGLE = PDRectangle.LETTER;

    static final PDFont TITLE_FONT = PDType1Font.HELVETICA_BOLD;
    static final float TITLE_FONT_SIZE = 12;
    /**
     * Font bounding boxes are in units of 1/1000 em, so height / 1000 * size gives points. For
     * example, a box 1200 units high at size 12 gives 14.4 points.
     */
    public static final float TITLE_FONT_HEIGHT =
            TITLE_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * TITLE_FONT_SIZE;

    /**
     * All lengths are in PDF points of 1/72 inch: a margin of 36 is half an inch, a chart height
     * of 216 is three inches, and spacing of 18 is a quarter inch.
     */
    private static final float MARGIN = 36;
    private static final float CHART_HEIGHT = 216;
    private static final float SPACING = 18;
    /**
     * The DPI handed to getScale. Images come out larger by that scale and are drawn back down by
     * it.
     */
    private static final int IMAGE_DPI = 150;

    private final RendererDataHelper rendererDataHelper;
    private final RendererImageHelper rendererImageHelper;
    private final PdfTableRenderer pdfTableRenderer;
    private final ReportletDataService reportletDataService;

    /**
     * This render state is set at the start of createPdfForReport and cleared in its finally. The
     * method is synchronized because this single service instance shares these fields.
     */
    private PDDocument document;
    private PDRectangle pageSize = PAGE_RECTANGLE;
    private PDPage currentPage;
    /**
     * One content stream per page, opened on first use. All of them must be closed before saving,
     * or their content is not written.
     */
    private final Map<PDPage, PDPageContentStream> contentStreams = new HashMap<>();

    public PdfReportRenderer(RendererDataHelper rendererDataHelper, RendererImageHelper rendererImageHelper,
            PdfTableRenderer pdfTableRenderer, ReportletDataService reportletDataService) {
        this.rendererDataHelper = rendererDataHelper;
        this.rendererImageHelper = rendererImageHelper;
        this.pdfTableRenderer = pdfTableRenderer;
        this.reportletDataService = reportletDataService;
    }

    /**
     * The PDF of the report; null for no report.
     */
    public synchronized byte[] createPdfForReport(ReportDto reportDto) throws IOException {
        if (reportDto == null) {
            return null;
        }
        // Any paper size other than "A4", in any case and including null, gives Letter.
        pageSize = "A4".equalsIgnoreCase(reportDto.getPaperSize()) ? PDRectangle.A4 : PDRectangle.LETTER;
        boolean landscape = reportDto.isLandscape();

        try (PDDocument doc = new PDDocument()) {
            document = doc;
            contentStreams.clear();
            PDPage page = addPage(landscape);
            int pageNumber = 0;
            float y = getPageHeight(landscape) - MARGIN;

            y = drawTextLine(page, landscape, reportDto.getTitle(), PDType1Font.HELVETICA_BOLD, 16, y);
            y = drawTextLine(page, landscape, reportDto.getDescription(), PDType1Font.HELVETICA, 10, y);
            y -= SPACING;

            float width = getPageWidth(landscape) - 2 * MARGIN;
            for (ReportletContainerDto container : rendererDataHelper.sortReportletContainers(reportDto)) {
                ReportletDto reportlet = container.getReportlet();
                ReportletChartType chartType = CommonUtils.enumLookup(reportlet.getChartType(), ReportletChartType.class);

                // A higher page number starts a new page only when something is already drawn on
                // this one, so no blank page is left. Here y more than a point below the top
                // margin means something is drawn.
                if (container.getPageNumber() > pageNumber && y < getPageHeight(landscape) - MARGIN - 1) {
                    page = addPage(landscape);
                    y = getPageHeight(landscape) - MARGIN;
                }
                // Math.max keeps the page count from going back when a later container has a lower
                // number.
                pageNumber = Math.max(pageNumber, container.getPageNumber());

                if (chartType == ReportletChartType.TABLE) {
                    y = drawTable(reportlet, landscape, width, y);
                } else {
                    BufferedImage image = createImage(reportlet, chartType, width);
                    if (image != null) {
                        // The scale is floored to a whole number, for example 2.08 becomes 2.
                        float scale = (float) Math.floor(rendererImageHelper.getScale(IMAGE_DPI));
                        // The width is capped at the page width and the height follows the aspect
                        // ratio. For example, a 1200x600 pixel image at scale 2 is 600x300, and
                        // with a width of 540 it is drawn at 540x270.
                        float imageWidth = Math.min(width, image.getWidth() / scale);
                        float imageHeight = image.getHeight() / scale * (imageWidth / (image.getWidth() / scale));
                        // The title and the image move to a new page together when they do not fit
                        // above the bottom margin.
                        if (y - TITLE_FONT_HEIGHT - imageHeight < MARGIN) {
                            page = addPage(landscape);
                            y = getPageHeight(landscape) - MARGIN;
                        }
                        y = drawTextLine(page, landscape, reportlet.getTitle(), TITLE_FONT, TITLE_FONT_SIZE, y);
                        // LosslessFactory keeps the pixels exact, which keeps text and chart lines
                        // crisp.
                        PDImageXObject xImage = LosslessFactory.createFromImage(document, image);
                        // PDF y grows upward, so y is lowered by the height first and the image is
                        // drawn from its bottom-left corner.
                        y -= imageHeight;
                        getContentStreamForPage(page, landscape).drawImage(xImage, MARGIN, y, imageWidth, imageHeight);
                    }
                }
                y -= SPACING;
                // Drawing a table may have added pages, so drawing goes on from whatever page is
                // now current.
                page = currentPage;
            }

            // Every stream is closed before save, because a page's content is written out only
            // when its stream closes.
            for (PDPageContentStream contentStream : contentStreams.values()) {
                contentStream.close();
            }
            contentStreams.clear();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } finally {
            // Cleared even on failure, so the next render never sees this closed document.
            document = null;
            currentPage = null;
            contentStreams.clear();
        }
    }

    /**
     * The content stream of a page of the report being rendered, opened on first use.
     */
    public PDPageContentStream getContentStreamForPage(PDPage page, boolean landscape) throws IOException {
        PDPageContentStream contentStream = contentStreams.get(page);
        if (contentStream == null) {
            // APPEND keeps whatever the page already holds, and true compresses the stream.
            contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true);
            contentStreams.put(page, contentStream);
        }
        return contentStream;
    }

    /**
     * Adds a page of the report's paper size (turned for landscape) and makes it the current page.
     */
    public PDPage addPage(boolean landscape) {
        // Landscape swaps width and height, so Letter's 612x792 points becomes 792x612.
        PDRectangle size = landscape ? new PDRectangle(pageSize.getHeight(), pageSize.getWidth()) : pageSize;
        PDPage page = new PDPage(size);
        document.addPage(page);
        currentPage = page;
        return page;
    }

    // Private Methods ========================================================

    private float getPageHeight(boolean landscape) {
        return landscape ? pageSize.getWidth() : pageSize.getHeight();
    }

    private float getPageWidth(boolean landscape) {
        return landscape ? pageSize.getHeight() : pageSize.getWidth();
    }

    private float drawTable(ReportletDto reportlet, boolean landscape, float width, float y) throws IOException {
        String[][] content = rendererDataHelper.getTableContent(reportlet);
        // A table with no rows, not even headers, draws nothing, not even its title.
        if (content.length == 0) {
            return y;
        }
        // Room for the title and three one-line rows is required here. Otherwise the table starts
        // on a new page.
        if (y - TITLE_FONT_HEIGHT - 3 * getTableRowHeight() < MARGIN) {
            addPage(landscape);
            y = getPageHeight(landscape) - MARGIN;
        }
        drawTextLine(currentPage, landscape, reportlet.getTitle(), TITLE_FONT, TITLE_FONT_SIZE, y);

        PdfTableRenderer.PdfTableProperties properties = new PdfTableRenderer.PdfTableProperties();
        properties.setDoc(document);
        properties.setCurrentPage(currentPage);
        properties.setTableWidth(width);
        // Row 0 serves as the column headers and also stays in content.
        properties.setColumnHeaders(content[0]);
        properties.setContent(content);
        properties.setSummaryRowLabels(new ArrayList<>());
        properties.setLandscape(landscape);
        // This renderer is passed along so the table renderer can add pages and get their content
        // streams as it breaks across them.
        return pdfTableRenderer.render(this, properties, MARGIN, y, rendererImageHelper.getScale(IMAGE_DPI));
    }

    /**
     * The image a reportlet is drawn as: its text for user text and simple values, the image for
     * user images and charts. Null when there is nothing to draw or the chart cannot be made.
     */
    private BufferedImage createImage(ReportletDto reportlet, ReportletChartType chartType, float width) {
        float scale = rendererImageHelper.getScale(IMAGE_DPI);
        try {
            if (chartType == ReportletChartType.USER_TEXT) {
                if (reportlet.getUserData() == null) {
                    return null;
                }
                // User text becomes one image line for each "\n". The width is cut to whole units.
                return rendererImageHelper.createImageFromText(Arrays.asList(reportlet.getUserData().split("\n")),
                        getUserFont(reportlet), Color.BLACK, scale, (int) width);
            } else if (chartType == ReportletChartType.SIMPLE_VALUE || chartType == ReportletChartType.QUICK_LABEL) {
                ReportletDataDto data = reportletDataService.getReportletData(reportlet);
                // A null string value draws an empty line rather than leaving the reportlet out.
                String text = data.getStringData() != null ? data.getStringData() : "";
                return rendererImageHelper.createImageFromText(List.of(text),
                        new Font(Font.SANS_SERIF, Font.BOLD, 24), Color.BLACK, scale, (int) width);
            } else {
                return rendererImageHelper.createReportletImage(reportlet, Math.round(width), Math.round(CHART_HEIGHT));
            }
        } catch (Exception e) {
            EvoLogger.warning("Cannot render reportlet '" + reportlet.getTitle() + "' to PDF: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Only Times New Roman maps to serif. Other families, and missing font data, give sans serif,
     * plain, size 12. Bold and italic combine by OR into Font.BOLD | Font.ITALIC.
     */
    private static Font getUserFont(ReportletDto reportlet) {
        ReportletDto.FontData fontData = reportlet.getFontData();
        String family = Font.SANS_SERIF;
        int style = Font.PLAIN;
        int size = 12;
        if (fontData != null) {
            if (fontData.getFamily() == FontFamily.Times_New_Roman) {
                family = Font.SERIF;
            }
            if (fontData.getWeight() == FontWeight.BOLD) {
                style |= Font.BOLD;
            }
            if (fontData.getStyle() == FontStyle.ITALIC) {
                style |= Font.ITALIC;
            }
            if (fontData.getSize() != null) {
                size = fontData.getSize();
            }
        }
        return new Font(family, style, size);
    }

    /**
     * Draws one line of text (characters the font cannot show become '?') and returns the y below
     * it; nothing is drawn for null text.
     */
    private float drawTextLine(PDPage page, boolean landscape, String text, PDFont font, float fontSize, float y) throws IOException {
        // Blank text draws nothing and takes up no height.
        if (text == null || text.isBlank()) {
            return y;
        }
        float lineHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
        y -= lineHeight;
        PDPageContentStream contentStream = getContentStreamForPage(page, landscape);
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        // The baseline sits a quarter of a line above the bottom of the line's box, leaving room
        // for descenders.
        contentStream.newLineAtOffset(MARGIN, y + lineHeight * 0.25f);
        // Standard Type 1 fonts encode only a fixed character set, and showText throws on others.
        // Everything outside printable ASCII (0x20 to 0x7E) therefore becomes '?', so "é" prints
        // as "?".
        contentStream.showText(text.replaceAll("[^\\x20-\\x7E]", "?"));
        contentStream.endText();
        return y;
    }

    /**
     * The height of a one-line table row, to tell whether a table's start fits on a page.
     */
    private float getTableRowHeight() {
        // One line of body text, its line spacing, and a cell margin above and below.
        return pdfTableRenderer.BODY_FONT_HEIGHT + pdfTableRenderer.BODY_INTER_LINE_SPACING + 2 * pdfTableRenderer.CELL_MARGIN;
    }
}
