package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.charts.HighchartsClient;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.xml.bind.DatatypeConverter;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;

/**
 *
 * Class used to make images for use in renders
 *
 */
@Service
@AllArgsConstructor
public class RendererImageHelper {

    private final HighchartsClient highchartsClient;

    public BufferedImage createReportletImage(ReportletDto reportletDto, Integer width, Integer height) throws IOException {
        ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);

        BufferedImage img;
        // Any chart type other than USER_IMAGE is fetched from the Highcharts client at the
        // requested size.
        if (chartType.equals(ReportletChartType.USER_IMAGE)) {
            img = createUserImageForReportlet(reportletDto);
        } else {
            img = highchartsClient.getChart(reportletDto, width, height);
        }

        return img;
    }

    BufferedImage createUserImageForReportlet(ReportletDto reportletDto) throws IOException {
        String relativePath = reportletDto.getUserData();
        if (relativePath == null) {
            return null;
        }

        BufferedImage image = null;
        // A value that parses as base64 is treated as inline image data; any other value is a path
        // relative to the file store.
        if (Base64.isBase64(relativePath)) { //Assume base64 string
            image = new JpegReader().readImageString(relativePath);
        }
        else {
            // Rejected paths and read failures are logged and yield null instead of throwing.
            if (!isInsideFileStore(relativePath)) {
                EvoLogger.warning("Cannot read image to render from " + relativePath, null);
                return null;
            }
            File imageFile = FileStore.retrieveFile(relativePath);
            try {
                image = new JpegReader().readImage(imageFile);
            } catch (IOException e) {
                EvoLogger.warning("Cannot read image to render from " + relativePath, e);
            }
        }

        return image;
    }

    //Returns the user image byte array of a reportlet
    byte[] getUserImageForReportlet(ReportletDto reportletDto) {
        String relativePath = reportletDto.getUserData();
        if (relativePath == null) {
            return null;
        }
        byte[] image = null;
        // Unlike the image variant, a rejected path returns null without a log entry.
        if (Base64.isBase64(relativePath)) { //Assume base64 string
            image = DatatypeConverter.parseBase64Binary(relativePath);
        }
        else if (isInsideFileStore(relativePath)) {
            image = FileStore.retrieveFileBytes(relativePath);
        }
        return image;
    }

    //Checks that a relative path does not leave the file store
    private static boolean isInsideFileStore(String relativePath) {
        try {
            // Normalizing first collapses inner ".." segments, so "a/../../b" becomes "../b" and
            // is caught by the startsWith check.
            Path path = Paths.get(relativePath).normalize();
            return !path.isAbsolute() && path.getRoot() == null && !path.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    float getScale(int dpi) {
        // Example: 300 dpi gives 300 / 72 ≈ 4.17.
        return (float)(1.0 / 72.0 * dpi); //72 pixels per inch in pdf so this scales to (dpi) pixels per inch
    }

    /**
     *
     * Creates a BufferedImage from wrapped text.
     *
     * @param lines The text to render on the image
     * @param font The font the text should be in
     * @param color The color of the text
     * @param scale The scale factor the text is rendered at
     * @param maxWidth The maximum width of each line
     * @return The buffered image of the text
     */
    BufferedImage createImageFromText(List<String> lines, Font font, Color color, float scale, int maxWidth) {
        Canvas canvas = new Canvas();
        FontMetrics metrics = canvas.getFontMetrics(font);

        //Wrap lines
        List<String> wrappedLines = lines.stream()
            .map(line -> wordWrapText(line, maxWidth, metrics))
            .collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll);

        // Scale is truncated, so 4.17 becomes 4 and any scale below 1 gives a zero-size image,
        // which BufferedImage rejects.
        int roundScale = (int)scale;
        // Height covers the full line height per line, while baselines are placed at ascent
        // multiples, so lines sit closer than the image height assumes.
        int stringHeight = metrics.getHeight() * wrappedLines.size();
        int scaledWidth = maxWidth * roundScale;
        int scaledHeight = stringHeight * roundScale;
        BufferedImage image = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);

        //Create image and fill in
        Graphics2D graphics = image.createGraphics();
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.scale(roundScale, roundScale);

        for (int i = 0; i < wrappedLines.size(); ++i) {
            graphics.drawString(wrappedLines.get(i), 0, (metrics.getAscent() * (i + 1)));
        }
        graphics.dispose();
        return image;
    }

    /**
     *
     * Wraps a line of text to lines that are all <= maxWidth (or will only have 1 word per line if the word is longer than maxWidth).
     *      Uses FontMetrics to get character and spacing widths. Note that it's not perfect since we still don't know exactly what will
     *      be rendered onto the image.
     *
     * @param line The line to wrap
     * @param maxWidth The maximum width of each line
     * @param metrics The FontMetrics used to calculate character and spacing widths
     * @return The wrapped lines
     */
    private List<String> wordWrapText(String line, int maxWidth, FontMetrics metrics) {
        List<String> wrappedLines = new ArrayList<>();
        if (line == null) {
            return wrappedLines;
        } else {

            int currentWidth = metrics.stringWidth(line);
            var words = line.split(" ");
            // Lines that fit, or single words too wide to split, are returned whole.
            if (!(currentWidth >= maxWidth && words.length != 1)) {
                wrappedLines.add(line);
                return wrappedLines;
            }

            int spaceWidth = metrics.stringWidth(" ");
            StringBuilder currentLine = new StringBuilder();
            currentWidth = 0;
            for (var word : words) {
                var wordWidth = metrics.stringWidth(word);
                // A word is moved to a new line only when the current line already holds
                // something, so an over-wide word still gets its own line.
                if ((currentWidth + wordWidth) > maxWidth && currentLine.length() > 0) {
                    wrappedLines.add(currentLine.toString());
                    currentWidth = 0;
                    currentLine.setLength(0);
                }
                // Each word carries a trailing space, counted in the width and left at the end of
                // every wrapped line.
                currentWidth = currentWidth + wordWidth + spaceWidth;
                currentLine.append(word).append(" ");
            }
            wrappedLines.add(currentLine.toString());
            return wrappedLines;
        }
    }

    BufferedImage createImageFromJTable(JTable table, float scale) {
        JTableHeader jHeader = table.getTableHeader();

        int roundScale = (int)scale;
        int originalWidth = table.getWidth();
        // The header is painted above the table body, so the image height adds both.
        int originalHeight = table.getHeight() + jHeader.getHeight();
        int scaledWidth = originalWidth * roundScale;
        int scaledHeight = originalHeight * roundScale;
        BufferedImage image = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics = image.createGraphics();
        graphics.scale(roundScale, roundScale);
        jHeader.paint(graphics);
        // Shifts drawing below the header so the body does not paint over it.
        graphics.translate(0, table.getTableHeader().getHeight());
        table.paint(graphics);
        graphics.dispose();

        return image;
    }

}
