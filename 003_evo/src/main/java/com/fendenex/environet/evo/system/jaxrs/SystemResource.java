/*
 * Reports system status as JSON at two versioned paths, a plain one and a "/secured" one. Both
 * turn the optional "timesince" query value from an ISO 8601 string into a date with DateTimeUtils
 * before calling SystemService.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;
import com.fendenex.environet.evo.system.svc.SystemService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 *
 * Resource for {@link SystemService}.
 *
 */
@Path("/{v: v\\d+}/system-status")
@Controller
@RequiredArgsConstructor
public class SystemResource {
	
	private final SystemService systemService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public SystemStatusDto getSystemStatus(@QueryParam("timesince") String timeSinceIso8601) {
		// The raw query string goes straight to DateTimeUtils for conversion.
		return systemService.getSystemStatus(DateTimeUtils.getDateFromIso8601String(timeSinceIso8601));
	}

	@GET
	@Path("/secured")
	@Produces(MediaType.APPLICATION_JSON)
	public SystemStatusDto getSystemStatusSecured(@QueryParam("timesince") String timeSinceIso8601) {
		// Same as above, but the service overload also receives true.
		return systemService.getSystemStatus(DateTimeUtils.getDateFromIso8601String(timeSinceIso8601), true);
	}
}
