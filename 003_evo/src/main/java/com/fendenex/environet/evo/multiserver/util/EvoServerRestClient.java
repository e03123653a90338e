/*
 * Talks to remote evo servers over REST, building each URL from a per-server scheme, the server
 * IP, the fixed "/rest/v1" prefix and a resource path, and sending it through the injected
 * RestTemplate. A caller first calls loginToEvoServer to obtain a session id from the Set-Cookie
 * response header. It then passes that id to the other calls, which send it back as a JSESSIONID
 * cookie built by getHeaders. Only login and status failures are wrapped in localized exceptions;
 * errors from the alarm calls reach the caller as RestTemplate throws them.
 */
package com.fendenex.environet.evo.multiserver.util;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.multiserver.exceptions.EvoServerJSessionException;
import com.fendenex.environet.evo.jobbatch.multiserver.exceptions.EvoServerStatusException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerCredentialsDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersAlarmSummaryDto;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;

import java.net.URI;
import java.util.Objects;

import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Provide methods to communicate with evo servers through their rest client.
 */
@Component
public class EvoServerRestClient {

  private static final String HTTPS = "https://";

  private static final String HTTP = "http://";

  /**
   * The ip is inserted verbatim between the scheme and this suffix, so it should hold only the
   * host and any port, with no scheme or trailing slash.
   */
  private static final String HOST_SUFFIX = "/rest/v1";

  private static final String AUTHENTICATION_PATH = "/authentication";

  public static final String SYSTEM_STATUS = "/system-status";

  /**
   * Appended after SYSTEM_STATUS only when simplifiedStatus is true.
   */
  public static final String SECURED = "/secured";

  public static final String ALARM_SUMMARIES = "/alarm-summaries";

  public static final String ALARMS = "/alarms";

  private final RestTemplate restTemplate;

  @Autowired
  public EvoServerRestClient(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  /**
   * Perform login using provided credentials and return JSESSIONID
   *
   * @param ip                       server ip we need to perform query
   * @param evoServerCredentialsDto  credentials used to access data
   * @param evoServerHasSecuredHttps true if server should execute https calls
   * @return extracted JSessionId obtained from login request
   */
  public String loginToEvoServer(String ip, EvoServerCredentialsDto evoServerCredentialsDto, boolean evoServerHasSecuredHttps) {
    String authenticationUrl = getHttp(evoServerHasSecuredHttps) + ip + HOST_SUFFIX + AUTHENTICATION_PATH;

    HttpHeaders headers = new HttpHeaders();
    // Form encoding sends the two-entry map from getCredentialsBody as username and password form
    // fields.
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

    MultiValueMap<String, String> body = getCredentialsBody(evoServerCredentialsDto);

    HttpEntity<MultiValueMap<String, String>> request =
            new HttpEntity<>(body, headers);
    try {
      ResponseEntity<String> response = restTemplate.exchange(authenticationUrl, HttpMethod.POST, request, String.class);
      HttpHeaders responseHeaders = response.getHeaders();
      // Reads only the first Set-Cookie header. For "JSESSIONID=abc123; Path=/" the split on "="
      // gives index 1 "abc123; Path", and the split on ";" leaves "abc123". A missing header makes
      // requireNonNull throw, which the catch below handles.
      return Objects.requireNonNull(responseHeaders.get("Set-Cookie")).get(0).split("=")[1].split(";")[0];
    } catch(Exception e){
      // Any failure becomes EvoServerJSessionException with the ip in the message, whether from
      // transport, a non-2xx status or a missing or malformed cookie.
      throw new EvoServerJSessionException(LocaleService.formatMessage(MessageKeys.GET_J_SESSION_ID_FAIL, ip));
    }
  }

  public SystemStatusDto getSystemStatus(String ip, String jSessionId, boolean evoServerHasSecuredHttps, boolean simplifiedStatus) {
    String url = getHttp(evoServerHasSecuredHttps) + ip + HOST_SUFFIX + SYSTEM_STATUS +
            (simplifiedStatus ? SECURED : "");
    HttpHeaders headers = getHeaders(jSessionId);

    ResponseEntity<SystemStatusDto> response;
    try {
      response = restTemplate.exchange(url,
              HttpMethod.GET, new HttpEntity<>(headers), SystemStatusDto.class);
    } catch (HttpClientErrorException.Forbidden e) {
      // A 403 is rethrown unchanged, so callers get HttpClientErrorException.Forbidden rather than
      // the wrapped status exception; every other failure is wrapped with the ip.
      throw e;
   } catch(Exception e) {
      throw new EvoServerStatusException(LocaleService.formatMessage(MessageKeys.GET_EVO_SERVER_STATUS_FAIL, ip));
    }

    return response.getBody();
  }

  public QueryResult<EvoServersAlarmSummaryDto> getAlarmSummaries(EvoServerDto evoServerDto, String jSessionId) {
    // The scheme comes from the server's own secure-connection flag rather than from a separate
    // argument.
    String alarmSummariesUrl = getHttp(evoServerDto.isSecureConnectionEnabled()) + evoServerDto.getIp() + HOST_SUFFIX + ALARM_SUMMARIES;

    HttpHeaders headers = getHeaders(jSessionId);

    ResponseEntity<QueryResult<EvoServersAlarmSummaryDto>> alarmResponse = restTemplate.exchange(alarmSummariesUrl,
            HttpMethod.GET, new HttpEntity<>(headers), new ParameterizedTypeReference<>() {
            });
    return alarmResponse.getBody();
  }

  public void acknowledgeAlarms(EvoServerDto evoServerDto, AlarmDto alarmDto, UriInfo uriInfo, String jSessionId) {
    String alarmsUrl = getHttp(evoServerDto.isSecureConnectionEnabled()) + evoServerDto.getIp() + HOST_SUFFIX + ALARMS;

    HttpHeaders headers = getHeaders(jSessionId);
    headers.setContentType(MediaType.APPLICATION_JSON);

    // Appends the incoming request's query parameters, encoded by queryParametersToString. For
    // example, limit=100 yields ".../alarms?limit=100", and no parameters add nothing.
    alarmsUrl = alarmsUrl + EvoServerUtil.queryParametersToString(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
    // Passed as a URI, since the query is encoded already and a String url would be encoded again.
    restTemplate.exchange(URI.create(alarmsUrl),
            HttpMethod.PUT, new HttpEntity<>(alarmDto, headers), BatchResultDto.class).getBody();
  }

  public AlarmSummaryDto getAlarmSummaryById(EvoServerDto evoServerDto, String alarmSummaryCatId, String jSessionId) {
    String alarmSummaryCatUrl = getHttp(evoServerDto.isSecureConnectionEnabled()) + evoServerDto.getIp() + HOST_SUFFIX +
            ALARM_SUMMARIES + "/" + alarmSummaryCatId;
    HttpHeaders headers = getHeaders(jSessionId);
    headers.setContentType(MediaType.APPLICATION_JSON);

    return restTemplate.exchange(alarmSummaryCatUrl,
            HttpMethod.GET, new HttpEntity<>(headers), AlarmSummaryDto.class).getBody();
  }

  private HttpHeaders getHeaders(String jSessionId) {
    HttpHeaders headers = new HttpHeaders();
    // For a session id "abc123" this sends the header "Cookie: JSESSIONID=abc123".
    headers.add("Cookie", "JSESSIONID=" +jSessionId);
    return headers;
  }

  private String getHttp(boolean evoServerHasSecuredHttps) {
    return evoServerHasSecuredHttps ? HTTPS : HTTP;
  }

  private MultiValueMap<String, String> getCredentialsBody(EvoServerCredentialsDto evoServerCredentialsDto) {
    MultiValueMap<String, String> credentialsBody= new LinkedMultiValueMap<>();
    credentialsBody.add("username", evoServerCredentialsDto.getUsername());
    // The decoded password is what goes into the login form.
    credentialsBody.add("password", evoServerCredentialsDto.getDecodedPassword());
    return credentialsBody;
  }

}
