package com.fendenex.environet.evo.views.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewImageDto;

import java.io.File;

import org.springframework.stereotype.Service;

/**
 * Stores the images used by views in the file store's view image folder. The relative file paths
 * handed out and taken back are relative to that folder.
 */
@Service
public class ViewImageService {

    /**
     * Saved paths begin with the folder and a slash. This prefix is cut off before a path is
     * handed out and put back before a path is read.
     */
    private static final String VIEW_IMAGE_PREFIX = FileStore.VIEW_IMAGE_DIR + "/";

    /**
     * Saves the base64 file bytes; the returned DTO carries the relative path but not the bytes.
     */
    public ViewImageDto createViewImage(ViewImageDto viewImageDto) {
        // A blank string is refused, and so is base64 that decodes to no bytes, so an empty file
        // is never written.
        if (StringUtils.isNullOrBlank(viewImageDto.getFileBytes())
                || FileStore.getFileBytesFromBase64(viewImageDto.getFileBytes()).length == 0) {
            throw new InvalidParameterException(MessageKeys.VIEW_IMAGE_EMPTY_FILE);
        }

        String storedPath = FileStore.saveBase64ViewImage(viewImageDto.getName(), viewImageDto.getFileExtension(),
                viewImageDto.getFileBytes());

        ViewImageDto createdViewImageDto = new ViewImageDto();
        createdViewImageDto.setName(viewImageDto.getName());
        createdViewImageDto.setFileExtension(viewImageDto.getFileExtension());
        // This assumes the stored path begins with the prefix. For example, prefix + "plan.png" is
        // handed out as "plan.png".
        createdViewImageDto.setRelativeFilePath(storedPath.substring(VIEW_IMAGE_PREFIX.length()));
        return createdViewImageDto;
    }

    /**
     * Returns null when no such image exists.
     */
    public byte[] getViewImage(String relativeFilePath) {
        String storedPath = VIEW_IMAGE_PREFIX + relativeFilePath;
        File file = FileStore.retrieveFile(storedPath);
        // A path that does not exist, or that names a folder, gives null instead of an error.
        if (!file.isFile()) {
            return null;
        }
        return FileStore.retrieveFileBytes(storedPath);
    }
}
