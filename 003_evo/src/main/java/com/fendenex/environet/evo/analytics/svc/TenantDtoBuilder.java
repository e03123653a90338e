/*
 * Builds analytics data sets from tenant records, one data set per tenant, with rows computed on
 * demand. getAllInstances supplies the tenants and createDataSet labels each data set with the
 * tenant's name, path and optional tenant id. For each requested entry name, buildEntry either
 * produces a plain value list or picks a live point, which the inherited builder then renders. It
 * checks names in a fixed order: fixed tenant entries first, then KPI tags, then tenant
 * custom-field domains, and finally a point in the tenant's collection. Rack and circuit entries
 * query the circuit service on every call.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class TenantDtoBuilder extends DtoBuilder<TenantDto> {
    private final CustomFieldDomainService customFieldDomainService;
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final TenantService tenantService;
    @Lazy
    private final CollectionService collectionService;

    public TenantDtoBuilder(CustomFieldDomainService customFieldDomainService, @Lazy CircuitService circuitService,
            @Lazy RackService rackService, @Lazy TenantService tenantService, @Lazy CollectionService collectionService) {
        this.customFieldDomainService = customFieldDomainService;
        this.circuitService = circuitService;
        this.rackService = rackService;
        this.tenantService = tenantService;
        this.collectionService = collectionService;
    }

    @Override
    protected DataSetDto createDataSet(TenantDto tenant) {
        // The tenant id is added only when present, so data sets for tenants without one carry
        // just the name and path.
        DataSetDto dataSetDto = new DataSetDto();
        String tenantName = getDisplayName(tenant);
        dataSetDto.addTenantName(tenantName);
        dataSetDto.setPath(tenant.getPath());


        if( tenant.getTenantId() != null ) {
            dataSetDto.addTenantId(tenant.getTenantId());
        }
        return dataSetDto;
    }

    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.TENANT;
    }

    /**
     * This uses the record id from getId, which is separate from the getTenantId value that
     * createDataSet attaches.
     */
    @Override
    public String getCategoryId( TenantDto tenantDto ) {

        return tenantDto.getId();
    }

    @Override
    public String getDisplayName(TenantDto tenantDto) {
        return tenantDto.getName();
    }

    /**
     * The query argument is not consulted; every tenant from getTenants(null) is returned, or an
     * empty list when the service returns null.
     */
    public List<TenantDto> getAllInstances(Query dataSetQuery) {

        QueryResult<TenantDto> results = tenantService.getTenants(null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, TenantDto tenantDto, DataSetQuery.EntrySelector entrySelector) {
        // values stays null when no branch fills it, so an unmatched name that is neither a custom
        // field nor a found point ends with null values.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();

        // A missing contact becomes an empty ContactDto, so the three contact branches can call
        // its getters without a null check.
        ContactDto contactDto = tenantDto.getContact() != null ? tenantDto.getContact() : new ContactDto();
        PointDto entryPoint = null;
        if( CategoryEntry.TENANT.NAME.equalsName(entryName) ) {
            values = createSingleValueList( tenantDto.getName() );
        } else if( CategoryEntry.TENANT.TENANT_ID.equalsName(entryName) ) {
            values = createSingleValueList( tenantDto.getTenantId() );
        } else if( CategoryEntry.TENANT.ADDRESS_LINE_1.equalsName(entryName) ) {
            values = createSingleValueList( tenantDto.getAddressLine1() );
        } else if( CategoryEntry.TENANT.ADDRESS_LINE_2.equalsName(entryName) ) {
            values = createSingleValueList( tenantDto.getAddressLine2() );
        } else if( CategoryEntry.TENANT.ADDRESS_LINE_3.equalsName(entryName) ) {
            values = createSingleValueList( tenantDto.getAddressLine3() );
        } else if( CategoryEntry.TENANT.CONTACT_NAME.equalsName(entryName) ) {
            values = createSingleValueList( contactDto.getName() );
        } else if( CategoryEntry.TENANT.CONTACT_EMAIL.equalsName(entryName) ) {
            values = createSingleValueList( contactDto.getEmail() );
        } else if( CategoryEntry.TENANT.CONTACT_PHONE.equalsName(entryName) ) {
            values = createSingleValueList( contactDto.getPhone() );
        } else if( CategoryEntry.TENANT.LOCATIONS.equalsName(entryName) ) {
            values = getLocationValues( tenantDto );
        } else if( CategoryEntry.TENANT.RACKS.equalsName(entryName) ) {
            values = getRackValues( tenantDto );
        } else if( CategoryEntry.TENANT.RACK_COUNT.equalsName(entryName) ) {
            values = getRackCountValue( tenantDto );
        } else if( CategoryEntry.TENANT.CIRCUITS.equalsName(entryName) ) {
            values = getCircuitValues( tenantDto );
        } else if( CategoryEntry.TENANT.CIRCUIT_COUNT.equalsName(entryName) ) {
            values = getCircuitCountValue( tenantDto );
        } else if(CategoryEntry.TENANT.AMPS_ALLOCATED.equalsName(entryName)) {
            // The allocation, sum, usage and load branches only select a point and leave values
            // null; the point is rendered after the chain.
            entryPoint = tenantDto.getAmpsAllocated();
        } else if( CategoryEntry.TENANT.AMPS_SUM.equalsName(entryName)) {
            entryPoint = tenantDto.getAmpsSum();
        } else if( CategoryEntry.TENANT.AMPS_USAGE.equalsName(entryName)) {
            entryPoint = tenantDto.getAmpsUsage();
        } else if( CategoryEntry.TENANT.KVA_ALLOCATED.equalsName(entryName)) {
            entryPoint = tenantDto.getKvaAllocated();
        } else if( CategoryEntry.TENANT.KVA_SUM.equalsName(entryName)) {
            entryPoint = tenantDto.getKvaSum();
        } else if( CategoryEntry.TENANT.KVA_USAGE.equalsName(entryName)) {
            entryPoint = tenantDto.getKvaUsage();
        } else if( CategoryEntry.TENANT.KW_ALLOCATED.equalsName(entryName)) {
            entryPoint = tenantDto.getKwAllocated();
        } else if( CategoryEntry.TENANT.KW_SUM.equalsName(entryName)) {
            entryPoint = tenantDto.getKwSum();
        } else if( CategoryEntry.TENANT.KW_USAGE.equalsName(entryName)) {
            entryPoint = tenantDto.getKwUsage();
        } else if( CategoryEntry.TENANT.LOAD_AVG.equalsName(entryName)) {
            entryPoint = tenantDto.getLoadAvg();
        } else if( CategoryEntry.TENANT.LOAD_MAX.equalsName(entryName)) {
            entryPoint = tenantDto.getLoadMax();
        } else if( CategoryEntry.TENANT.LOAD_MIN.equalsName(entryName)) {
            entryPoint = tenantDto.getLoadMin();
        } else if (KpiTag.KPI1.name().equalsIgnoreCase(entryName.trim())) {
            entryPoint = tenantDto.getKpi1();
        } else if (KpiTag.KPI2.name().equalsIgnoreCase(entryName.trim())) {
            entryPoint = tenantDto.getKpi2();
        } else if (KpiTag.KPI3.name().equalsIgnoreCase(entryName.trim())){
            entryPoint = tenantDto.getKpi3();
        } else {
            boolean isCustomField = false;
            // Custom fields are tried only when the tenant has a non-empty custom-field map; the
            // tenant custom-field domain names come from the service on each call.
            if(tenantDto.getCustomFields() != null && !tenantDto.getCustomFields().isEmpty()) {
                List<String> customFields = customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT);
                for(String name : customFields) {
                    // The first domain name equal to the entry name, ignoring case, wins. The map
                    // is then read with the domain's own spelling: entry "floor" matching domain
                    // "Floor" reads key "Floor", and a missing key yields "".
                    if(name.equalsIgnoreCase(entryName)) {
                        values = createSingleValueList(tenantDto.getCustomFields().getOrDefault(name, ""));
                        isCustomField = true;
                        break;
                    }
                }
            }

            // check if collection pt exists
            if(!isCustomField && isValidPointEntry(entrySelector)) {
                entryPoint = collectionService.findPointInCollection(tenantDto.getCollectionId(), entrySelector.getEntryName());
            }
        }
        // A selected point takes precedence over values and is turned into a live value by the
        // inherited builder; otherwise the value list, possibly null, is stored.
        if(entryPoint != null) {
            buildLiveValueEntryFromPointDto(entryDto, entryPoint, entrySelector);
        } else {
            entryDto.setValues( values );
        }
    }

    /**
     * Location names are collected in the order getLocationsInferred returns them, and duplicates
     * are kept.
     */
    private List<DataSetDto.Entry.Value> getLocationValues( TenantDto tenantDto ) {

        List<String> locations = new ArrayList<>();
        for( LocationDto location : tenantDto.getLocationsInferred() ) {
            locations.add( location.getName() );
        }

        return createCollectionValueList( locations );
    }

    /**
     * Racks are not read from the tenant directly. They are derived from the tenant's circuits,
     * and their paths are returned as a collection value.
     */
    private List<DataSetDto.Entry.Value> getRackValues( TenantDto tenantDto ) {

        List<String> rackPaths = new ArrayList<>();

        QueryResult<CircuitDto> circuitQueryResult = circuitService.getCircuitsByTenantId( tenantDto.getId(), null );
        // A set holds the rack ids, so three circuits sharing two racks produce two ids. Circuits
        // without a rack are skipped.
        Set<String> rackIds = new HashSet<>();
        for( CircuitDto circuitDto : circuitQueryResult.getResults() ) {
            if( circuitDto.getRack() != null ) {
                rackIds.add( circuitDto.getRack().getId() );
            }
        }

        // The rack query is skipped when no circuit has a rack, so the result is an empty
        // collection value.
        if( CollectionUtils.isNotEmpty( rackIds ) ) {

            Query rackQuery = new Query();
            // A single IN filter on id fetches all referenced racks in one call.
            rackQuery.setFilter(new Query.QueryInFilter("id", new ArrayList<>(rackIds)));
            QueryResult<RackDto> rackQueryResult = rackService.getRacks(rackQuery);

            for( RackDto rackDto : rackQueryResult.getResults() ) {
                rackPaths.add( rackDto.getPath() );
            }
        }

        return createCollectionValueList( rackPaths );
    }

    /**
     * The count is the size of the list that getRackValues returns, as a decimal string. It
     * repeats the full circuit and rack queries rather than reusing another entry's result.
     */
    private List<DataSetDto.Entry.Value> getRackCountValue( TenantDto tenantDto ) {

        return createSingleValueList( Integer.toString( getRackValues( tenantDto ).size() ) );
    }

    /**
     * Every circuit assigned to the tenant contributes its path, in the order the service returns
     * them.
     */
    private List<DataSetDto.Entry.Value> getCircuitValues( TenantDto tenantDto ) {

        List<String> circuitPaths = new ArrayList<>();

        QueryResult<CircuitDto> queryResult = circuitService.getCircuitsByTenantId( tenantDto.getId(), null );
        for( CircuitDto circuitDto : queryResult.getResults() ) {
            circuitPaths.add( circuitDto.getPath() );
        }

        return createCollectionValueList( circuitPaths );
    }

    /**
     * The size of the list from getCircuitValues, as a decimal string. The tenant's circuits are
     * queried again for each count.
     */
    private List<DataSetDto.Entry.Value> getCircuitCountValue( TenantDto tenantDto ) {

        return createSingleValueList( Integer.toString( getCircuitValues( tenantDto ).size() ) );
    }

}
