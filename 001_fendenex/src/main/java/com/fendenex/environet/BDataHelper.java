package com.fendenex.environet;

import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.NiagaraResponseBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.niagara.jaxrs.BaseResourceLoader;
import com.fendenex.environet.niagara.jaxrs.RequestRouter;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.util.SystemFiles;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.xml.bind.JAXBException;

/**
 * Component whose handleRequest action takes request XML and returns response XML, routed through
 * one shared RequestRouter.
 */
public class BDataHelper extends BComponent {

	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

	////////////////////////////////////////////////////////////////
	// Action "handleRequest"
	////////////////////////////////////////////////////////////////

	/**
	 * Slot for the <code>handleRequest</code> action.
	 * @see #handleRequest(BString request)
	 */
	public static final Action handleRequest = newAction(2052, BString.make(""), null);

	/**
	 * Invoke the <code>handleRequest</code> action.
	 * @see #handleRequest
	 */
	public BString handleRequest(BString request) { return (BString)invoke(handleRequest, request, null); }

	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BDataHelper.class);

	/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

	private static final RequestRouter requestRouter = new RequestRouter();
	private static final JaxbXml jaxbXml = JaxbXml.getInstance();

	@Override
	public void started() throws Exception {
		super.started();

		// The locale service is initialized before its directory is logged and before any request
		// can set a user locale.
		LocaleService.initialize();
		EnvironetLogging.coreMessage(this, "Locale dir is set to: " + LocaleService.getLocaleDir());
		EnvironetLogging.coreMessage(this, "Niagara home: " + SystemFiles.getNiagaraHomeDirectory());
		EnvironetLogging.coreMessage(this, "Current working directory: " + System.getProperty("user.dir"));

		// Base resources are registered on start so that the router can match incoming requests to
		// them.
		BaseResourceLoader.loadAndRegisterBaseResources();
	}

	public BString doHandleRequest(BString request) {
		// Runs the handling as a privileged action, so the permissions of this code apply instead
		// of those of the caller. The caller gets null only if even the error response cannot be
		// marshalled.
		return AccessController.doPrivileged((PrivilegedAction<BString>) () -> {
					try {
						return handleRequestPrivileged(request);
					} catch (JAXBException ignored) {
						// Marshalling the error response failed
						return null;
					}
				});
	}

	/**
	 * Unmarshals the request XML, routes it to the matching
	 * resource and returns the marshalled response. If the
	 * request cannot be unmarshalled, a server error response
	 * is returned instead.
	 * @param request XML representation of the request
	 * @return XML representation of the response
	 */
	private BString handleRequestPrivileged(BString request) throws JAXBException {

		String response;
		try {
			NiagaraRequestDto niagaraRequestDto = jaxbXml.unmarshalData(request.toString(), NiagaraRequestDto.class);

			// The user locale is set from the request before routing, so the resource builds its
			// response in that locale.
			LocaleService.setUserLocaleFromLanguageTag(niagaraRequestDto.getLocale());
			response = requestRouter.routeRequest(niagaraRequestDto, null);
		} catch (JAXBException e) {
			EnvironetLogging.coreWarning(this, "Could not unmarshal NiagaraResponse.", e);
			// A request that cannot be unmarshalled still gets a well-formed server error response
			// instead of an exception.
			NiagaraResponseDto niagaraResponseDto = NiagaraResponseBuilder.serverError("Could not unmarshal request.").build();
			response = jaxbXml.marshalData(niagaraResponseDto);
		}

		return BString.make(response);
	}
}
