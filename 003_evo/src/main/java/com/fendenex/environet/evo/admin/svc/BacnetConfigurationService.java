package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.data.BacnetConfigurationDao;
import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterTableDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Thin pass-through over the DAO: every method delegates one call and adds no validation or
 * transformation of its own.
 */
@Service
@AllArgsConstructor
public class BacnetConfigurationService {

    private final BacnetConfigurationDao bacnetConfigurationDao;

    /**
     * @return a {@link BacnetConfigurationDto}.
     */
    public BacnetConfigurationDto getBacnetConfiguration() {
        return bacnetConfigurationDao.getBacnetConfiguration();
    }

    /**
     * @param query a {@link Query}.
     * @return a {@link QueryResult} of {@link BacnetRouterEntryDto} entries, or null if the table is missing or empty.
     */
    public QueryResult<BacnetRouterEntryDto> getBacnetRoutingTable(Query query) {
        BacnetRouterTableDto routeTable = bacnetConfigurationDao.getBacnetRoutingTable();

        // Both a missing table and an empty entry list yield null rather than an empty result, so
        // callers must check for null before reading the result.
        if (routeTable != null && CollectionUtils.isNotEmpty(routeTable.getEntries())) {
            // Filtering, sorting and paging are applied in memory over the full entry list
            // returned by the DAO.
            return Query.executeQuery(query, routeTable.getEntries());
        }

        return null;
    }

    /**
     * @param entryDto a {@link BacnetRouterEntryDto}.
     * @return a {@link BacnetRouterEntryDto}.
     */
    public BacnetRouterEntryDto addBacnetRouterEntry(BacnetRouterEntryDto entryDto) {
        return bacnetConfigurationDao.addBacnetRoutingTable(entryDto);
    }

    /**
     * @param routerDnet a {@link String}
     */
    public void deleteBacnetRouterEntry(String routerDnet) {
        // The entry to remove is identified only by its routerDnet string.
        bacnetConfigurationDao.deleteBacnetRouterEntry(routerDnet);
    }

    public void triggerDeviceDiscovery() {
        bacnetConfigurationDao.triggerDeviceDiscovery();
    }

    /**
     * @param bacnetConfigurationDto a {@link BacnetConfigurationDto}.
     * @return the updated {@link BacnetConfigurationDto}.
     */
    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        return bacnetConfigurationDao.updateBacnetConfiguration(bacnetConfigurationDto);
    }
}
