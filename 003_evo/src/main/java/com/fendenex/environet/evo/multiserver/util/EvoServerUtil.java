package com.fendenex.environet.evo.multiserver.util;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerCredentialsEntity;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerEntity;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerCredentialsDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerQueryResult;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerStatus;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersAlarmSummaryDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersQueryResult;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EvoServerUtil {

  public static final String MULTI_SERVER_GROUP_VIEW_ID = "multiserver";

  public static final String LOCALHOST_ID = "localhost";

  public static final String LOCALHOST_IP = "127.0.0.1";

  private EvoServerUtil() {
  }

  public static List<EvoServerDto> convertEntitiesToDtos(List<EvoServerEntity> evoServerEntity) {
    // Returns an unmodifiable list; a null element in the input makes the mapping fail.
    return evoServerEntity.stream().map(EvoServerUtil::convertEntityToDto).toList();
  }

  public static EvoServerDto convertEntityToDto(EvoServerEntity evoServerEntity) {
    EvoServerDto evoServerDto = new EvoServerDto();
    // Base entity fields are copied first, and then the server-specific fields are set.
    BeanMappingUtils.convertBaseEntityToBaseDto(evoServerEntity, evoServerDto);
    evoServerDto.setIp(evoServerEntity.getIp());
    evoServerDto.setSystemName(evoServerEntity.getSystemName());
    evoServerDto.setTimeZoneOffset(evoServerEntity.getTimeZoneOffset());
    evoServerDto.setEnabled(evoServerEntity.isEnabled());
    evoServerDto.setSecureConnectionEnabled(evoServerEntity.isSecureConnectionEnabled());
    evoServerDto.setConnectionStatus(evoServerEntity.getConnectionStatus());

    return evoServerDto;
  }

  public static EvoServerCredentialsDto convertEntityToDto(EvoServerCredentialsEntity evoServerCredentialsEntity) {
    EvoServerCredentialsDto evoServerDto = new EvoServerCredentialsDto();
    evoServerDto.setUsername(evoServerCredentialsEntity.getUsername());
    evoServerDto.setPassword(evoServerCredentialsEntity.getPassword());
    return evoServerDto;
  }

  public static void validateEvoServers(List<EvoServerDto> evoServerDtos) {
    evoServerDtos.forEach(evoServerDto -> {
      // A null element is reported as an empty-list error; a null list itself fails before this
      // check runs.
      if (evoServerDto == null) {
        throw new InvalidParameterException(MessageKeys.EVO_SERVER_LIST_EMPTY);
      }
      // An empty or null ip is rejected; blank text made only of spaces passes.
      if (StringUtils.isEmpty(evoServerDto.getIp())) {
        throw new InvalidParameterException(MessageKeys.EVO_SERVER_IP_NULL);
      }
    });
  }

  public static List<EvoServerEntity> convertDtosToEntities(List<EvoServerDto> evoServers) {
    return evoServers.stream().map(EvoServerUtil::convertDtoToEntity).toList();
  }

  /**
   * Only ip and the two flags are copied; base fields, system name, time zone offset and
   * connection status are left unset on the new entity.
   */
  public static EvoServerEntity convertDtoToEntity(EvoServerDto evoServerDto) {
    EvoServerEntity entity = new EvoServerEntity();
    entity.setIp(evoServerDto.getIp());
    entity.setEnabled(evoServerDto.isEnabled());
    entity.setSecureConnectionEnabled(evoServerDto.isSecureConnectionEnabled());
    return entity;
  }

  public static EvoServerCredentialsEntity convertDtoToEntity(EvoServerCredentialsDto evoServerCredentialsDto) {
    EvoServerCredentialsEntity entity = new EvoServerCredentialsEntity();
    entity.setUsername(evoServerCredentialsDto.getUsername());
    entity.setPassword(evoServerCredentialsDto.getPassword());
    return entity;
  }

  /**
   * Method used for computing a query result with all alarms which were found on the provided evo servers.
   * In case an server is off, we populate a map with the failed evo servers ip and his specific exception message.
   *
   * @param alarmsFromServers list of alarms fetched from evo servers
   * @param query             query params provided in the rest call
   * @return EvoServersQueryResult containing all the alarms from all servers with the number of servers that gave an successful response and a map of failed servers
   */
  public static EvoServersQueryResult<EvoServersAlarmSummaryDto> computeEvoServersQueryResult(List<EvoServerQueryResult<EvoServersAlarmSummaryDto>> alarmsFromServers, Query query) {
    List<EvoServersAlarmSummaryDto> results = new ArrayList<>();
    int successEvoServersCalls = 0;
    Map<String, String> failedEvoServers = new HashMap<>();

    for (EvoServerQueryResult<EvoServersAlarmSummaryDto> serverResult : alarmsFromServers) {
      // Any status other than SUCCESS counts as a failure, and its results are ignored.
      if (EvoServerStatus.SUCCESS.equals(serverResult.getStatus())) {
        successEvoServersCalls = successEvoServersCalls + 1;
        results.addAll(convertAlarmsToEvoServerAlarms(serverResult.getResults(), serverResult.getEvoServer()));
      } else {
        // Servers are keyed by ip, so two failed entries with the same ip keep only the last
        // message.
        failedEvoServers.put(serverResult.getEvoServer().getIp(), serverResult.getExceptionMessage());
      }
    }
    EvoServersQueryResult<EvoServersAlarmSummaryDto> evoServersQueryResult =
            new EvoServersQueryResult<>(successEvoServersCalls, failedEvoServers, results, results.size());
    // The query is applied after merging, so paging and sorting work on the combined list, while
    // the total passed above is the count before the query runs.
    evoServersQueryResult.executeQuery(query);
    return evoServersQueryResult;
  }

  /**
   * Method used for creating an alarms summary which also include the evo server which the alarm was fetched from.
   *
   * @param alarms        list of alarms summaries
   * @param evoServerDto evo server where the alarms where fetched from
   * @return list of alarms enriched with evo server information
   */
  public static List<EvoServersAlarmSummaryDto> convertAlarmsToEvoServerAlarms(List<EvoServersAlarmSummaryDto> alarms, EvoServerDto evoServerDto) {
    // Sets the server on the given list's elements in place and returns that same list; nothing is
    // copied.
    alarms.forEach(alarm -> alarm.setEvoServerDto(evoServerDto));
    return alarms;
  }

  /**
   * Method used for obtains all query fields and values from the JAX-RS query params map.
   * After all the parsing of the query params, it will return all the parsed query params by this format:
   * "?text='value'&search=true&limit=100"
   *
   * @param jaxRsMap map of all jax-rs query parameters
   * @return a string format of the query, starting with an '?' symbol followed by all parsed query params separated by a "&" symbol
   */
  public static String queryParametersToString(Map<String, String> jaxRsMap) {
    StringBuilder queryParamsString = new StringBuilder("?");
    // Order follows the map's iteration order, so the parameter order in the result can vary.
    for (Map.Entry<String, String> entry : jaxRsMap.entrySet()) {
      queryParamsString.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
              .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
      queryParamsString.append("&");
    }
    // Drops the last character: the trailing '&' when there are entries, or the '?' itself on an
    // empty map, which yields "". For example {limit=100} gives "?limit=100". Keys and values are
    // URL-encoded as UTF-8.
    return queryParamsString.substring(0, queryParamsString.length() - 1);
  }
}
