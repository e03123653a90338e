/*
 * Converts remote EvoServerDto records into DataSetDto rows for the SERVER category. createDataSet
 * sets the name, a link built from the IP, the status fetched through EvoServerService, and the
 * remote-server flag. getAllInstances supports both include and exclude categoryId prefilters, and
 * the include list wins when it is present. buildEntry resolves only the name, status and IP
 * entries.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto.Entry.Value;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerDto;
import com.fendenex.environet.evo.multiserver.jaxrs.svc.EvoServerService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQuery.Category;
import com.fendenex.environet.evo.query.DataSetQuery.EntrySelector;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.Query.QueryInFilter;
import com.fendenex.environet.evo.query.Query.QueryNotInFilter;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ServerDTOBuilder extends DtoBuilder<EvoServerDto> {

	private final EvoServerService evoServerService;

	@Override
	protected DataSetDto createDataSet(EvoServerDto server) {
		DataSetDto dataSetDto = new DataSetDto();
		dataSetDto.setPointName(server.getSystemName());

		//Set server link/ip address;
		LinkDto serverLink = new LinkDto();
		serverLink.setHref((server.isSecureConnectionEnabled()?"https://":"http://") + server.getIp());
		dataSetDto.setLinks(List.of(serverLink));

		//Set server status
		ComponentStatusDto componentStatusDto = evoServerService.getComponentStatusForRemoteServer(server);
		// The status is stored as returned and may be null, unlike the STATUS entry, which
		// substitutes a default.
		dataSetDto.setStatus(componentStatusDto);

		//Set from remote server
		dataSetDto.setFromRemoteServer(true);

		return dataSetDto;
	}

	protected Category getCategory() {
		return DataSetQuery.Category.SERVER;
	}

	@Override
	public String getCategoryId(EvoServerDto server) {
		return server.getId();
	}

	@Override
	public String getDisplayName(EvoServerDto server) {
		return server.getSystemName();
	}

	public List<EvoServerDto> getAllInstances(Query query) {
		Query mQuery = new Query();

		if (query != null) {
			List<String> ids = query.getAllowedPrefilterValues("categoryId", String.class);

			if (CollectionUtils.isNotEmpty(ids)) {
				QueryInFilter filter = new QueryInFilter("id", ids);
				mQuery.setFilter(filter);

			} else {
				// The exclusion list is only consulted when no allowed IDs exist; it becomes a NOT
				// IN filter on "id".
				ids = query.getNOTAllowedPrefilterValues("categoryId", String.class);
				if (CollectionUtils.isNotEmpty(ids)) {
					QueryNotInFilter filter = new QueryNotInFilter("id", ids);
					mQuery.setFilter(filter);
				}
			}
		}
		QueryResult<EvoServerDto> results = evoServerService.getEvoServers(mQuery);
		// A null service result becomes an empty list.
		return results != null ? results.getResults() : new ArrayList<>();
	}

	@Override
	protected void buildEntry(DataSetDto.Entry entry, EvoServerDto server, EntrySelector entrySelector) {
		List<Value> values = null;

		String entryName = entrySelector.getEntryName();

		// Handle the static valued entries:
		if (CategoryEntry.SERVER.NAME.equalsName(entryName)) {
			values = createSingleValueList(server.getSystemName());
		} else if (CategoryEntry.SERVER.STATUS.equalsName(entryName)) {
			// Each STATUS entry makes its own status request to the service.
			ComponentStatusDto componentStatusDto = evoServerService.getComponentStatusForRemoteServer(server);
			if (componentStatusDto == null) {
				// An empty ComponentStatusDto stands in for a missing status, so getOverall() is
				// called on an object rather than on null.
				componentStatusDto = new ComponentStatusDto();
			}
			values = createSingleValueList(LocaleService.formatEnum(componentStatusDto.getOverall()));
		} else if (CategoryEntry.SERVER.IP_ADDRESS.equalsName(entryName)) {
			values = createSingleValueList(server.getIp());
		}
		// Unrecognised entry names leave the values null, and units are never set for server
		// entries.
		entry.setValues(values);
	}
}
