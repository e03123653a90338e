package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.svc.AssetService;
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

import java.io.IOException;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@RequiredArgsConstructor
@Controller
@Path("/{v: v\\d+}/assets")
public class AssetResource {

	private final AssetService assetService;

	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getAsset");

	/**
	 * Retrieves all assets.
	 *
	 * @param uriInfo The details of the incoming request.
	 *
	 * @response.representation.200.mediaType application/json
	 * @response.representation.200.doc Returns an instance of
	 * {@link QueryResult} representing all assets.
	 * @response.representation.200.qname [name="assets"]
	 *
	 * @return The assets.
	 *
	 * @see #createAsset
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<AssetDto> getAssets(@Context UriInfo uriInfo) {
		// Every request parameter is passed to the query builder reduced to a single value per
		// name, so a repeated parameter contributes only one of its values.
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		QueryResult<AssetDto> assets = assetService.getAssets(query);

		for (AssetDto assetDto : assets.getResults()) {
			// The self link is built from the request's own URI info, so it points at getAsset
			// under the same version prefix the client called.
			assetDto.addLink(restLinkBuilder.getLink(uriInfo, assetDto.getId()));
		}
		
		return assets;
	}

	/**
	 * Retrieves all assets as a CSV file.
	 *
	 * @param uriInfo The details of the incoming request.
	 *
	 * @response.representation.200.mediaType text/csv
	 * @response.representation.200.doc Returns the result set as a CSV file.
	 * @response.representation.200.qname [name="assets"]
	 *
	 * @return The assets, exported as a CSV.
	 *
	 * @see #getAssets
	 */
	@GET
	@AuditLog
	@Produces("text/csv")
	public Response getAssetsAsCsv(@Context UriInfo uriInfo) throws IOException {
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		String csv = assetService.exportToCsv(query);
		// The file name comes from a localized message, so its text follows the locale that
		// LocaleService resolves for this request.
		String filename = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_ASSETS) + ".csv";

		// The filename is placed in the header unquoted, so a localized name containing spaces or
		// semicolons changes how clients read the header.
		return Response.ok(csv).header("Content-Disposition", "attachment; filename=" + filename).build();
	}

	/**
	 * Creates a new asset.
	 *
	 * @param asset The asset being created.
	 * @param uriInfo The details of the incoming request.
	 *
	 * @response.representation.201.doc Returns the asset.
	 *
	 * @return The new asset.
	 *
	 * @see #getAsset
	 * @throws InvalidParameterException If the asset is null.
	 */
	@POST
	@AuditLog(logText = "A new asset named %s was created", loggedProperties = "asset.name")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createAsset(AssetDto asset, @Context UriInfo uriInfo) {
		// A missing or empty JSON body can arrive as null, so it is rejected here before the
		// service is called.
		if (asset == null) {
			throw new InvalidParameterException(MessageKeys.ASSET_NULL_DEFINITION);
		}

		AssetDto createdAsset = assetService.createAsset(asset);
		LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdAsset.getId());
		createdAsset.addLink(selfLinkDto);
		// The Location header and the entity's self link carry the same href, so both always name
		// the same resource.
		return Response.created(UriBuilder.fromUri(selfLinkDto.getHref()).build()).entity(createdAsset).build();
	}

	/**
	 * Imports the contents of a CSV into the system. Creates new assets and
	 * optionally updates existing assets.
	 *
	 * @param csv The CSV contents.
	 * @param doesUpdateExisting Indicates whether existing assets should be
	 * updated.
	 *
	 * @return The batch result.
	 *
	 * @see #getAssetsAsCsv
	 * @throws IOException If unable to parse the CSV.
	 * @throws InvalidParameterException If the CSV is null.
	 */
	@POST
	@AuditLog
	@Consumes("text/csv")
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto createAssetsFromCsv(String csv, @QueryParam("updateExisting") @DefaultValue("true") boolean doesUpdateExisting) throws IOException {
		// An unparsable CSV is reported by the service as an IOException, while a null body is
		// rejected here first.
		if (csv == null) {
			throw new InvalidParameterException(MessageKeys.ASSET_NULL_CSV);
		}

		// updateExisting defaults to true, so an import overwrites matching assets unless the
		// client passes false.
		return assetService.importFromCsv(csv, doesUpdateExisting);
	}

	/**
	 * Retrieves the asset identified by the given ID.
	 *
	 * @param id The ID of the asset to retrieve.
	 * @param uriInfo The details of the incoming request.
	 *
	 * @response.representation.200.doc The asset with the given ID.
	 * @response.representation.404.doc If the asset is not found.
	 *
	 * @return The asset.
	 *
	 * @throws EntityNotFoundException If the asset is not found.
	 */
	@GET
	@Path("/{asset-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public AssetDto getAsset(@PathParam("asset-id") String id, @Context UriInfo uriInfo) {
		// The ID is sanitized before lookup, but the error message below echoes the raw path
		// value.
		AssetDto asset = assetService.getAsset(StringUtils.sanitizeHtmlInput(id));

		if (asset == null) {
			throw new EntityNotFoundException("A asset with the ID '" + id + "' was not found.");
		}

		asset.addLink(restLinkBuilder.getLink(uriInfo, asset.getId()));
		return asset;
	}

	/**
	 * Updates the asset identified by the given ID.
	 *
	 * @param id The ID of the asset to update.
	 * @param asset The updated asset.
	 * @param uriInfo The details of the incoming request.
	 *
	 * @return The updated asset.
	 *
	 * @throws InvalidParameterException If the asset ID in the instance does not
	 * match the asset ID in the URL.
	 * @throws InvalidParameterException If the given asset is null.
	 * @throws InvalidParameterException If no asset exists with the given ID.
	 */
	@PUT
        @AuditLog(logText = "Asset with id %s was updated", loggedProperties = "assetId")
	@Path("/{asset-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public AssetDto updateAsset(@PathParam("asset-id") String id, AssetDto asset, @Context UriInfo uriInfo) {
		// The order of checks decides the error: an unknown ID is reported before a null body, and
		// a null body before an ID mismatch.
		if (assetService.getAsset(StringUtils.sanitizeHtmlInput(id)) == null) {
			throw new InvalidParameterException(MessageKeys.ASSET_NOT_FOUND, id);
		}
		else if (asset == null) {
			throw new InvalidParameterException(MessageKeys.ASSET_NULL_DEFINITION);
		}
		else if (!id.equals(asset.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
		}

		AssetDto updatedAsset = assetService.updateAsset(asset);
		updatedAsset.addLink(restLinkBuilder.getLink(uriInfo, updatedAsset.getId()));
		return updatedAsset;
	}

	/**
	 * Deletes the assets identified by the given query.
	 *
	 * @param uriInfo The details of the incoming request.
	 *
	 * @return The batch result.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteAssets(@Context UriInfo uriInfo) {
		// No paging is applied, so every asset matching the filters is deleted, not just one page
		// of them.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(
			QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters())
		);

		return assetService.deleteAssets(query);
	}

	/**
	 * Deletes the asset identified by the given ID.
	 *
	 * @param id The ID of the asset to delete.
	 *
	 * @throws EntityNotFoundException If the asset is not found.
	 */
	@DELETE
        @AuditLog(logText = "Asset with id %s was deleted", loggedProperties = "assetId")
	@Path("/{asset-id}")
	public void deleteAsset(@PathParam("asset-id") String id) {
		// Existence is checked with the raw ID, but the delete below uses the sanitized ID.
		if (assetService.getAsset(id) == null) {
			throw new EntityNotFoundException("A asset with the ID '" + id + "' was not found.");
		}

		assetService.deleteAsset(StringUtils.sanitizeHtmlInput(id));
	}
}
