package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Builds the NiagaraRequestDto that NiagaraClient sends to the station: the HTTP method and
 * station resource path, query parameters, a body marshalled to XML, and the current user's
 * locale.
 */
public class NiagaraRequestBuilder {

    private final JaxbXml jaxbXml = JaxbXml.getInstance();

    /**
     * One DTO per builder, and build returns this same instance, so use a builder for one request
     * only.
     */
    private final NiagaraRequestDto niagaraRequest = new NiagaraRequestDto();

    /**
     * Names are unique: a later withQuery, withParams or setParam with the same name replaces the
     * earlier value.
     */
    private final Map<String, String> queryParameters = new HashMap<>();

    /**
     * Private, so every request starts from a static factory that fixes the HTTP method name.
     */
    private NiagaraRequestBuilder(String httpMethod, String path) {
        niagaraRequest.setHttpMethod(httpMethod);
        niagaraRequest.setPath(path);
    }

    public static NiagaraRequestBuilder get(String path) {
        return new NiagaraRequestBuilder("GET", path);
    }

    public static NiagaraRequestBuilder put(String path) {
        return new NiagaraRequestBuilder("PUT", path);
    }

    public static NiagaraRequestBuilder post(String path) {
        return new NiagaraRequestBuilder("POST", path);
    }

    public static NiagaraRequestBuilder delete(String path) {
        return new NiagaraRequestBuilder("DELETE", path);
    }

    public static NiagaraRequestBuilder patch(String path) {
        return new NiagaraRequestBuilder("PATCH", path);
    }

    /**
     * Adds the query's paging, ordering, selection and filter as request parameters, in the form
     * QueryBuilder reads back on the station.
     */
    public NiagaraRequestBuilder withQuery(Query query) {
        // A data set query's entry selectors go in $select, as DataSetQueryBuilder reads them back.
        queryParameters.putAll(query instanceof DataSetQuery ? DataSetQueryBuilder.toRequestParameters((DataSetQuery) query)
                : QueryBuilder.toRequestParameters(query));
        return this;
    }

    public NiagaraRequestBuilder withParams(Map<String, String> params) {
        // A null map adds nothing.
        if (params != null) {
            queryParameters.putAll(params);
        }
        return this;
    }

    public NiagaraRequestBuilder setParam(String name, String value) {
        queryParameters.put(name, value);
        return this;
    }

    /**
     * The body as it is.
     */
    public NiagaraRequestBuilder entity(String payload) {
        niagaraRequest.setPayload(payload);
        return this;
    }

    /**
     * The body, marshalled to XML; a String is sent as it is.
     */
    public NiagaraRequestBuilder entity(Object payload) throws JAXBException {
        // Replaces any earlier payload; if marshalling throws, the earlier payload stays in place.
        niagaraRequest.setPayload(jaxbXml.marshalData(payload));
        return this;
    }

    public NiagaraRequestDto build() {
        niagaraRequest.setQueryParameters(queryParameters);
        // The locale is read when build runs, not when the builder is made. With no user locale
        // the DTO's locale is null; otherwise it is a tag such as "fr-CA".
        Locale locale = LocaleService.getUserLocale();
        niagaraRequest.setLocale(locale != null ? locale.toLanguageTag() : null);
        return niagaraRequest;
    }
}
