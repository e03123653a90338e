package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NiagaraResponseBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * Rest Resource used to manage NiagaraComponents
 */
@Path("/components")
public class NiagaraComponentResource implements BaseResource {

    /**
     * Creates a NiagaraComponent with the provided values.
     *
     * @param template the component attributes.
     * @param context  the current operation context.
     */
    @POST
    @Produces({"application/xml"})
    public void createComponent(NiagaraComponentDto template, @javax.ws.rs.core.Context Context context) {
        // A missing body is rejected before the service is reached.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
        }

        // The second argument is always null for creation through this endpoint.
        NiagaraComponentService.createComponent(template, null, context);
    }

    /**
     * Updates a NiagaraComponent with the provided values.
     *
     * @param componentId the component id (path).
     * @param template    the component attributes.
     * @param request     the request object which contains query parameters.
     * @param context     the current operation context.
     */
    @PUT
    @Path("/{component-id}")
    public void updateComponent(@PathParam("component-id") String componentId, NiagaraComponentDto template, @javax.ws.rs.core.Context NiagaraRequestDto request,
                                @javax.ws.rs.core.Context Context context) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
        }

        // The id in the body must equal the path id exactly. A mismatch is rejected rather than
        // updating whichever component either id names.
        if (!template.getId().equals(componentId)) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // Both ids are passed on. After the check above, they are equal.
        NiagaraComponentService.updateComponent(template, componentId, context);
    }

    /**
     * Patches NiagaraComponents with the provided values.
     *
     * @param componentDtos the component list.
     * @param request       the request object which contains query parameters.
     * @param context       the current operation context.
     */
    @PATCH
    public void patchComponents(NiagaraComponentDtos componentDtos, @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context) {
        // A null body, a null list and an empty list all fail here with the same message key,
        // since CollectionUtils.isEmpty treats null and empty alike.
        if (componentDtos == null || CollectionUtils.isEmpty(componentDtos.getNiagaraComponentDtos())) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_LIST_NULL_DEFINITION);
        }

        // Only the list wrapper is passed on, so the patch runs without the operation context.
        NiagaraComponentService.patchComponents(componentDtos);
    }

    /**
     * Deletes the NiagaraComponent with the indicated id.
     *
     * @param componentId the component id (path).
     * @param context     the current operation context.
     */
    @DELETE
    @Path("/{component-id}")
    @Produces({"application/xml"})
    public void deleteComponent(@PathParam("component-id") String componentId, @javax.ws.rs.core.Context Context context) {
        // No existence check is made here. What happens for an unknown id is up to the service.
        NiagaraComponentService.deleteComponentById(componentId, context);
    }

    /**
     * Pings the networked component.
     *
     * @param componentId, id (path) of component that should be pinged.
     * @return an ok NiagaraResponse DTO.
     */
    @GET
    @Path("/{component-id}/ping")
    @Produces({"application/xml"})
    public NiagaraResponseDto pingNetworkedComponent(@PathParam("component-id") String componentId, @javax.ws.rs.core.Context Context context) {
        // The service call returns nothing. A failed ping must surface as an exception, because
        // otherwise the caller always gets an ok response.
        NiagaraComponentService.pingNetworkedComponent(componentId);
        return NiagaraResponseBuilder.ok().build();
    }

    /**
     * Executes a force poll for the networked component.
     *
     * @param componentId, id (path) of component that should be polled.
     * @return an ok NiagaraResponse DTO.
     */
    @GET
    @Path("/{component-id}/force-poll")
    @Produces({"application/xml"})
    public NiagaraResponseDto forcePollNetworkedComponent(@PathParam("component-id") String componentId, @javax.ws.rs.core.Context Context context) {
        // As with ping, the ok response is built unconditionally once the service call returns
        // without throwing.
        NiagaraComponentService.forcePollNetworkedComponent(componentId);
        return NiagaraResponseBuilder.ok().build();
    }

    /**
     * Evaluates a test formula for a point of the component.
     */
    @GET
    @Path("/{component-id}/formula-test")
    @Produces({"application/xml"})
    public FormulaTestResultDto testFormula(@PathParam("component-id") String componentId, @QueryParam("pointId") String pointId,
                                            @QueryParam("testFormula") String testFormula, @QueryParam("formulaType") String formulaType,
                                            @QueryParam("precision") int precision) {
        // Because precision is a primitive int, an absent precision parameter binds as 0. The
        // String parameters bind as null when absent.
        return NiagaraComponentService.testFormula(componentId, pointId, testFormula, formulaType, precision);
    }

    /**
     * Optimizes the polling frequency of the component.
     *
     * @param componentId         the id of the component for which polling frequency is optimized.
     * @param niagaraComponentDto the component with updated polling frequency. If null, an error is returned.
     * @return the result of the polling optimization.
     */
    @POST
    @Path("/{component-id}/optimize-polling")
    public NiagaraComponentDto optimizePolling(@PathParam("component-id") String componentId, NiagaraComponentDto niagaraComponentDto) {
        // Only a null body is rejected. Unlike updateComponent, the path id is not compared with
        // the body.
        if (niagaraComponentDto == null) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
        }

        return NiagaraComponentService.optimizePolling(componentId, niagaraComponentDto);
    }
}
