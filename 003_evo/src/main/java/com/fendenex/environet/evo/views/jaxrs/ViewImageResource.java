/*
 * Exposes REST endpoints under a versioned path such as /v1/view-images. POST hands a JSON
 * definition to ViewImageService and answers 201 with a Location built from the request URL plus
 * the created image's space-encoded relative path. GET takes such a relative path, rejects any
 * that could climb out through absolute or .. segments, and returns the bytes the service finds.
 */
package com.fendenex.environet.evo.views.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewImageDto;
import com.fendenex.environet.evo.views.svc.ViewImageService;

import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * JAXRS resource for creating and retrieving view images.
 */
@Controller
@Path("/{v: v\\d+}/view-images")
@AllArgsConstructor
public class ViewImageResource {

    // Fields =================================================================

    private final ViewImageService viewImageService;


    // Public Methods =========================================================

    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createViewImage(ViewImageDto viewImageDto, @Context UriInfo uriInfo) {
        // A missing body is reported as an invalid parameter before the service is called.
        if (viewImageDto == null)
            throw new InvalidParameterException(MessageKeys.VIEW_IMAGE_NULL_DEFINITION);

        ViewImageDto createdViewImageDto = viewImageService.createViewImage(viewImageDto);

        // Encode spaces in the relativeFilePath manually for the self link of the returned view image.
        LinkDto selfLinkDto = new LinkDto(LinkDto.Relationship.self, uriInfo.getAbsolutePath()
                + "/" + encodeRelativeFilePath(createdViewImageDto.getRelativeFilePath()));
        viewImageDto.addLink(selfLinkDto);

        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdViewImageDto).build();
    }

    /**
     * The .+ regex lets the path parameter span slashes, as in folder/map 1.png.
     */
    @GET
    @Path("{relative-file-path : .+}")
    public Response getViewImage(@PathParam("relative-file-path")String relativeFilePath, @Context UriInfo uriInfo) {
        // A path that escapes gets the same not-found answer as a missing image.
        if (!isContainedRelativePath(relativeFilePath))
            throw new EntityNotFoundException("A view image with relative path '" + relativeFilePath + "' was not found.");

        byte[] image = viewImageService.getViewImage(relativeFilePath);

        if (image == null)
            throw new EntityNotFoundException("A view image with relative path '" + relativeFilePath + "' was not found.");

        // The content type comes from the requested path through FileStore.
        return Response.ok(image, FileStore.guessMimeTypeForFile(relativeFilePath)).build();
    }

    // Private Methods ========================================================

    private static boolean isContainedRelativePath(String relativeFilePath) {
        if (relativeFilePath == null)
            return false;

        try {
            java.nio.file.Path path = Paths.get(relativeFilePath).normalize();
            // Normalizing first resolves inner .. segments, so a/../../etc becomes ../etc and is
            // rejected, while maps/./x.png becomes maps/x.png and passes; a path starting with /
            // fails the root check.
            return path.getRoot() == null && !path.isAbsolute() && !path.startsWith("..");
        } catch (InvalidPathException e) {
            // A string the platform cannot parse as a path, such as one containing a NUL
            // character, counts as not contained.
            return false;
        }
    }

    private static String encodeRelativeFilePath(String relativeFilePath) {
        String encodedPath = null;

        if (relativeFilePath != null) {
            // replaceAll takes a regex, but a single space matches literally; only spaces are
            // encoded, so my map.png yields my%20map.png.
            encodedPath = relativeFilePath.replaceAll(" ", "%20");
        }

        return encodedPath;
    }
}
