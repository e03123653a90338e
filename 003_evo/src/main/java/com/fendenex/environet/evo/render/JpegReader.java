package com.fendenex.environet.evo.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads the images of user image reportlets (JPEG, or any other format the platform reads) from a
 * file or from base64 text.
 */
class JpegReader {

    BufferedImage readImage(File file) throws IOException {
        // ImageIO.read returns null, not an exception, when no reader knows the format, so that
        // case is turned into an IOException here.
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        return image;
    }

    /**
     * Returns null when the text does not decode to a readable image.
     */
    BufferedImage readImageString(String base64) throws IOException {
        // Unlike readImage, this returns null rather than throwing when no reader knows the
        // decoded bytes.
        return ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(base64)));
    }
}
