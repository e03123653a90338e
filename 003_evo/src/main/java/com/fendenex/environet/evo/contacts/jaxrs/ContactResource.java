/*
 * Exposes contacts over REST under a versioned path and hands all storage, validation and CSV work
 * to ContactService, adding self links to the DTOs it returns. The same collection path serves
 * JSON and CSV, and the Consumes and Produces media types pick the method. A POST with a text/csv
 * body goes to the import method, and a GET that accepts text/csv goes to the export method.
 * Single and list responses get a link built by restLinkBuilder from the request's UriInfo and the
 * contact ID. Collection GET and DELETE turn the raw query parameters into a Query, and the bulk
 * delete builds it without paging.
 */
package com.fendenex.environet.evo.contacts.jaxrs;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The path template only matches a first segment of "v" followed by digits, so /v1/contacts and
 * /v12/contacts match but /vx/contacts does not.
 */
@Controller
@Path("/{v: v\\d+}/contacts")
@RequiredArgsConstructor
public class ContactResource {

    /**
     * Lombok's constructor takes only this field, because restLinkBuilder is final but already
     * initialized inline.
     */
    private final ContactService contactService;

    /**
     * This is to get the self/href links to contacts.
     */
    private final RestLinkBuilder restLinkBuilder =
            new RestLinkBuilder(this.getClass(), "getContact");

    @POST
    @AuditLog
    @Consumes("application/json")
    @Produces("application/json")
    public Response createContact(@Valid ContactDto contactDto, @Context UriInfo uriInfo) {
        // A missing request body reaches this method as null, because @Valid validates nothing on
        // a null value, so it has to be rejected here.
        if (contactDto == null) {
            throw new InvalidParameterException(MessageKeys.CONTACT_NULL_DEFINITION);
        } else {
            // The service returns a fresh read of the stored contact, so its ID is set and can be
            // used to build the link.
            ContactDto createdContactDto = contactService.createContact(contactDto);

            //This is to get the self/href link to the newly created contact
            LinkDto selfLinkDto = this.restLinkBuilder.getLink(uriInfo, createdContactDto.getId());
            createdContactDto.addLink(selfLinkDto);

            // The link's href becomes the Location header of the 201 Created response, and the
            // created contact is the body.
            return Response.created(URI.create(selfLinkDto.getHref())).entity(createdContactDto).build(); //For 201
        }
    }

    /**
     * This method shares its path with the JSON POST and is selected by a text/csv request body.
     * updateExisting defaults to true, so rows whose name already exists are updated unless the
     * caller passes updateExisting=false, in which case those rows come back as errors.
     */
    @POST
    @AuditLog
    @Consumes("text/csv")
    @Produces("application/json")
    public BatchResultDto createContactsFromCsv(String csv, @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting)
            throws IOException {
        // An absent body is rejected before any parsing starts.
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_NULL_FILE);
        } else {
            return contactService.importFromCsv(csv, updateExisting);
        }
    }

    /**
     * The service applies filtering and paging, and links are added only to the contacts in the
     * returned page.
     */
    @GET
    @Produces({"application/json"})
    public QueryResult<ContactDto> getContacts(@Context UriInfo uriInfo) {
        // First build the query...
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // Next, submit the query to the database via our service...
        QueryResult<ContactDto> queryResult = contactService.getContacts(query);

        //  Next, iterate through the query results, and add links to the results...
        for (ContactDto contactDto : queryResult.getResults()) {
            //This is to get the self/href link to each contact object
            contactDto.addLink(this.restLinkBuilder.getLink(uriInfo, contactDto.getId()));
        }

        // Finally, we're done!  Return the query result...
        return queryResult;
    }

    /**
     * This method is selected instead of getContacts when the client accepts text/csv, and it
     * reads the same query parameters.
     */
    @GET
    @Produces("text/csv")
    public Response getContactsAsCsv(@Context UriInfo uriInfo)
            throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String entity = contactService.exportToCsv(query);
        // The file name comes from a localized message plus ".csv" and is sent as an attachment so
        // clients save the body as a file.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_CONTACTS) + ".csv";
        return Response.ok(entity)
                .header("Content-Disposition", "attachment; filename=" + fileName)
                .build();
    }

    /**
     * The ID is taken as given, and a null result from the service is turned into a not-found
     * error that quotes it.
     */
    @GET
    @Path("/{contact-id}")
    @Produces({"application/json"})
    public ContactDto getContact(@PathParam("contact-id") String contactId, @Context UriInfo uriInfo) {
        ContactDto contactDto = contactService.getContact(contactId);

        if (contactDto == null) {
            throw new EntityNotFoundException("A contact with the ID '" + contactId + "' was not found.");
        } else {
            //This is to get the self/href link to the retrieved contact object
            contactDto.addLink(this.restLinkBuilder.getLink(uriInfo, contactDto.getId()));
        }

        return contactDto;
    }

    /**
     * The ID in the URL must equal the ID in the body, so a body cannot be written to another
     * contact's URL; a mismatch fails before the service is called.
     */
    @PUT
    @AuditLog
    @Path("/{contact-id}")
    @Produces({"application/json"})
    public ContactDto updateContact(@PathParam("contact-id") String contactId, @Valid ContactDto updateTemplate, @Context UriInfo uriInfo) {
        if (updateTemplate == null)  {
            throw new InvalidParameterException(MessageKeys.CONTACT_NULL_DEFINITION);
        } else {
            if (!contactId.equals(updateTemplate.getId())) {
                throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
            } else {
                ContactDto contactDto = contactService.updateContact(updateTemplate);

                // A null return from the service is reported as not found, using the ID from the
                // path.
                if (contactDto == null) {
                    throw new EntityNotFoundException("A contact with the UUID '" + contactId + "' was not found.");
                } else {
                    //This is to get the self/href link to the modified contact
                    contactDto.addLink(this.restLinkBuilder.getLink(uriInfo, contactDto.getId()));
                }

                return contactDto;
            }
        }
    }

    /**
     * A void method gives a 204 No Content response, and this layer does no existence check before
     * deleting.
     */
    @DELETE
    @AuditLog
    @Path("/{contact-id}")
    public void deleteContact(@PathParam("contact-id") String contactId) {
        contactService.deleteContact(contactId);
    }

    /**
     * Bulk delete by filter: the query is built without paging, so every contact that matches is
     * deleted, and the service rejects a query that has no filter.
     */
    @DELETE
    @AuditLog
    @Produces({"application/json"})
    public BatchResultDto deleteContacts(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return contactService.deleteContacts(query);
    }
}
