package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.security.UserPrincipal;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Component;

/**
 * HTTP client of the Niagara station's web side. Settings (system properties):
 * {@code environet.station.url} (default {@value #DEFAULT_STATION_URL}) and
 * {@code environet.station.dataHelperSlot} (default {@value #DEFAULT_DATA_HELPER_SLOT}).
 * <p>
 * Wire format, {stationUrl} being the URL setting:
 * <ul>
 * <li>Running: {@code GET {stationUrl}/} answers with any status below 500 once the station has
 * started.</li>
 * <li>Sign-in: {@code POST {stationUrl}/login}, body {@code application/x-www-form-urlencoded}
 * with {@code username} and {@code password} → 200 with the session id as the
 * {@code text/plain} body, and optionally a header {@code Authentication-Scheme: DIGEST|LDAP}
 * (absent means DIGEST); wrong user or password → 401.</li>
 * <li>Sign-out: {@code POST {stationUrl}/logout} with the header {@code Session-Id} → 204.</li>
 * <li>Request: {@code POST {stationUrl}/invoke?slot={dataHelperSlot}&action=handleRequest}, header
 * {@code Session-Id}, body {@code application/xml; charset=UTF-8} = the marshalled
 * NiagaraRequestDto (the string argument of the DataHelper's handleRequest action) → 200 with
 * the action's result, the marshalled NiagaraResponseDto, as the body; a missing or expired
 * session → 401.</li>
 * </ul>
 * The status inside the NiagaraResponseDto is turned into the web app's exceptions: 404 into
 * EntityNotFoundException, 409 into InvalidParameterException, any other non-2xx into
 * DataSourceException.
 */
@Component
public class NiagaraClient {

    static final String DEFAULT_STATION_URL = "http://127.0.0.1:8081";
    static final String DEFAULT_DATA_HELPER_SLOT = "/Services/DataHelper";

    static final String SESSION_ID_HEADER = "Session-Id";
    static final String AUTHENTICATION_SCHEME_HEADER = "Authentication-Scheme";
    private static final String DIGEST = "DIGEST";

    /**
     * The connect timeout is set once on the shared client. REQUEST_TIMEOUT applies per request,
     * and when exceeded it surfaces as an IOException (HttpTimeoutException).
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    private final String niagaraServerUrl;
    private final String dataHelperSlot;
    private final HttpClient httpClient;
    private final JaxbXml jaxbXml = JaxbXml.getInstance();

    /** Authentication scheme the station reported at each user's last sign-in. */
    private final Map<String, String> authenticationSchemes = new ConcurrentHashMap<>();

    public NiagaraClient() {
        String url = System.getProperty("environet.station.url", DEFAULT_STATION_URL);
        this.niagaraServerUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.dataHelperSlot = System.getProperty("environet.station.dataHelperSlot", DEFAULT_DATA_HELPER_SLOT);
        this.httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    public String getNiagaraServerUrl() {
        return niagaraServerUrl;
    }

    /**
     * True when the station answers within the given time.
     */
    public boolean isRunning(int timeoutMillis) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(niagaraServerUrl + "/"))
                .timeout(Duration.ofMillis(timeoutMillis))
                .GET()
                .build();
        try {
            // A client of its own is built so that its connect timeout follows timeoutMillis
            // instead of CONNECT_TIMEOUT.
            HttpResponse<Void> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(timeoutMillis))
                    .build()
                    .send(request, HttpResponse.BodyHandlers.discarding());
            // Any answer below 500, even 401 or 404, means the web side is up. A 5xx answer counts
            // as not running.
            return response.statusCode() < 500;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Signs the user in on the station and returns the station's session id.
     *
     * @throws LoginException when the station refuses the user or cannot be reached
     */
    public String loginNiagara(String username, String password) throws LoginException {
        // A null user or password is sent as empty. Values are form-encoded in UTF-8, so "a&b" is
        // sent as "a%26b".
        String form = "username=" + URLEncoder.encode(username == null ? "" : username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(niagaraServerUrl + "/login"))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A plain LoginException rather than FailedLoginException, because an unreachable
            // station is not a refusal of the credentials.
            throw new LoginException("Niagara station " + niagaraServerUrl + " cannot be reached: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LoginException("Niagara sign-in interrupted.");
        }
        // A 200 with a blank body carries no session id, so it counts as a refusal too.
        if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
            throw new FailedLoginException("Niagara station refused the sign-in (HTTP " + response.statusCode() + ").");
        }
        // The scheme is recorded only on success, and a missing header records DIGEST.
        // ConcurrentHashMap takes no null key, hence the check.
        if (username != null) {
            authenticationSchemes.put(username, response.headers().firstValue(AUTHENTICATION_SCHEME_HEADER).orElse(DIGEST));
        }
        // Trimmed so that a trailing newline in the text body does not end up in the Session-Id
        // header.
        return response.body().trim();
    }

    public void logoutNiagara(String niagaraSessionId) throws IOException {
        // Without a session there is nothing to sign out, and no request is made.
        if (niagaraSessionId == null) {
            return;
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(niagaraServerUrl + "/logout"))
                .timeout(REQUEST_TIMEOUT)
                .header(SESSION_ID_HEADER, niagaraSessionId)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        try {
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            // Any status below 300 counts as success. Transport failures from send pass through as
            // IOException.
            if (response.statusCode() >= 300) {
                throw new IOException("Niagara sign-out failed (HTTP " + response.statusCode() + ").");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Niagara sign-out interrupted.", e);
        }
    }

    /**
     * Whether the user signs in with the station's own (digest) password rather than through LDAP,
     * as the station reported at the user's last sign-in.
     */
    public boolean isAuthenticationDigest(String username) {
        // Compared ignoring case, so a reported "digest" also counts.
        return DIGEST.equalsIgnoreCase(authenticationSchemes.getOrDefault(username, DIGEST));
    }

    /**
     * Sends the request to the station's DataHelper in the session of the current user (EvoContext)
     * and returns the response payload unmarshalled as the first of the classes; the other classes
     * are those the payload may hold (e.g. the results of a QueryResult). With no class (null), or
     * with no payload, null is returned.
     */
    @SuppressWarnings("unchecked")
    public <T> T sendRequest(NiagaraRequestDto niagaraRequestDto, Class<?>... responseClasses) {
        NiagaraResponseDto niagaraResponseDto;
        try {
            String requestXml = jaxbXml.marshalData(niagaraRequestDto);
            String responseXml = invokeHandleRequest(requestXml);
            // A JAXBException from marshalling the request or unmarshalling the envelope lands in
            // the same catch.
            niagaraResponseDto = jaxbXml.unmarshalData(responseXml, NiagaraResponseDto.class);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Niagara request " + describe(niagaraRequestDto), e);
        }
        if (niagaraResponseDto == null) {
            throw new DataSourceException("No response from Niagara for " + describe(niagaraRequestDto));
        }

        // This is the status inside the response body, not the HTTP status, which
        // invokeHandleRequest has already required to be 200.
        int status = niagaraResponseDto.getStatus();
        if (status == 404) {
            // 404 and 409 are checked before the 2xx range so that each maps to its own exception.
            throw new EntityNotFoundException(niagaraResponseDto.getPayload());
        }
        if (status == 409) {
            throw new InvalidParameterException(niagaraResponseDto.getPayload(), niagaraResponseDto.getLocalizedPayload());
        }
        if (status < 200 || status >= 300) {
            throw new DataSourceException("Niagara answered " + status + " to " + describe(niagaraRequestDto)
                    + ": " + niagaraResponseDto.getPayload());
        }

        String payload = niagaraResponseDto.getPayload();
        // An empty payload counts as none, so an action with no result gives null rather than an
        // unmarshalling failure.
        if (responseClasses == null || responseClasses.length == 0 || responseClasses[0] == null
                || payload == null || payload.isEmpty()) {
            return null;
        }
        try {
            // The first class is the result type. The rest are only made known to the
            // unmarshaller, and with one class that array is empty.
            Class<?>[] additionalClasses = Arrays.copyOfRange(responseClasses, 1, responseClasses.length);
            return (T) jaxbXml.unmarshalData(payload, responseClasses[0], additionalClasses);
        } catch (JAXBException e) {
            throw new DataSourceException("Error unmarshaling Niagara response to " + describe(niagaraRequestDto), e);
        }
    }

    /**
     * Links the station gives relative to itself are made absolute with the station's URL.
     */
    public void addNiagaraServerToExternalLinks(List<LinkDto> links) {
        if (links == null) {
            return;
        }
        for (LinkDto link : links) {
            String href = link.getHref();
            if (href != null && !URI.create(href).isAbsolute()) {
                link.setHref(niagaraServerUrl + (href.startsWith("/") ? "" : "/") + href);
            }
        }
    }

    private String invokeHandleRequest(String requestXml) {
        UserPrincipal userPrincipal = EvoContext.getUserPrincipal();
        // With no signed-in user the request is sent without Session-Id. The station then answers
        // 401, which becomes a DataSourceException.
        String sessionId = userPrincipal != null ? userPrincipal.getNiagaraSessionId() : null;

        // The slot is itself a path, so it is URL-encoded: "/Services/DataHelper" is sent as
        // "%2FServices%2FDataHelper".
        String uri = niagaraServerUrl + "/invoke?slot=" + URLEncoder.encode(dataHelperSlot, StandardCharsets.UTF_8)
                + "&action=handleRequest";
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(uri))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(requestXml, StandardCharsets.UTF_8));
        if (sessionId != null) {
            builder.header(SESSION_ID_HEADER, sessionId);
        }
        try {
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only exactly 200 is accepted. An expired session (401) fails here without a retry.
            if (response.statusCode() != 200) {
                throw new DataSourceException("Niagara station " + niagaraServerUrl + " answered HTTP " + response.statusCode()
                        + " to handleRequest.");
            }
            return response.body();
        } catch (IOException e) {
            throw new DataSourceException("Niagara station " + niagaraServerUrl + " cannot be reached.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DataSourceException("Niagara request interrupted.", e);
        }
    }

    private static String describe(NiagaraRequestDto niagaraRequestDto) {
        return niagaraRequestDto == null ? "null" : niagaraRequestDto.getHttpMethod() + " " + niagaraRequestDto.getPath();
    }
}
