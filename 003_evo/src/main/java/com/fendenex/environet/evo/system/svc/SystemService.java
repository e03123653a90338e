/*
 * Builds the status snapshot the application reports. On request it includes the current Niagara
 * user, alarm and maintenance counts since a given time, and a rolled-up component status. It
 * always includes the system name, an overall state taken from the restore, backup and restart
 * flags of other services, and the server's time zone name and offset. The event counts come from
 * queries to the alarm and maintenance services.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.svc.AlarmService;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SystemService {

    private final ConfigurationService configurationService;
    private final AlarmService alarmService;
    private final MaintenanceService maintenanceService;
    /**
     * Injected through a lazy proxy, so the CollectionService bean is created only when first
     * used.
     */
    @Lazy
    private final CollectionService collectionService;

    public SystemService(ConfigurationService configurationService, AlarmService alarmService,
            MaintenanceService maintenanceService, @Lazy CollectionService collectionService) {
        this.configurationService = configurationService;
        this.alarmService = alarmService;
        this.maintenanceService = maintenanceService;
        this.collectionService = collectionService;
    }


    public SystemStatusDto getSystemStatus(Date timesince) {
        return getSystemStatus(timesince, false);
    }


    /**
     * With minimalData true, or with no Niagara user, the user, event counts and component status
     * are left unset. The name (when configured), the state and the time zone are always filled.
     */
    public SystemStatusDto getSystemStatus(Date timesince, boolean minimalData) {
        SystemStatusDto systemStatusDto = new SystemStatusDto();

        UserDto niagaraUser = EvoContext.getUserPrincipal().getNiagaraUser();
        if(niagaraUser != null && !minimalData) {
            systemStatusDto.setCurrentUser(niagaraUser);
            // Event counts are skipped while a station restart is in progress and when no start
            // time is given.
            if (timesince != null && !StationService.IS_RESTART_IN_PROGRESS) {
                systemStatusDto.setEventCountsSinceTime(getEventCounts(timesince));
            }

            CachedValuesDto cachedValues = CachedValueService.getInstance().getCachedValues(new CachedValueService.CacheType[]{CachedValueService.CacheType.COMPONENT_STATUS});
            // Rolls up status over the non-circuit collection ids, using only the cached
            // COMPONENT_STATUS values.
            systemStatusDto.setComponentStatus(ComponentStatusService.getInstance().getRollupStatus(collectionService.getCollectionIdsNoCircuits(), cachedValues));
        }

            SystemStatusDto.SystemState systemState = SystemStatusDto.SystemState.RUNNING;
            ConfigurationDto configurationDto = configurationService.getConfiguration();
            if (configurationDto != null) {

                systemStatusDto.setSystemName(configurationDto.getSystemName());
            }
            // The first match wins: restore, then backup, then restart, then a missing
            // configuration or unset admin password gives NOT_COMMISSIONED; otherwise the state is
            // RUNNING. Only the restore state adds a localized message.
            if (RestoreService.IS_RESTORE_IN_PROGRESS) {
                systemStatusDto.setRestoreMessage(LocaleService.formatMessage(MessageKeys.RESTORE_IN_PROGRESS));
                systemState = SystemStatusDto.SystemState.RESTORE_IN_PROGRESS;
            }
            else if (BackupService.IS_BACKUP_IN_PROGRESS) {
                systemState = SystemStatusDto.SystemState.BACKUP_IN_PROGRESS;
            }
            else if (StationService.IS_RESTART_IN_PROGRESS) {
                systemState = SystemStatusDto.SystemState.RESTARTING;
            }
            else if (configurationDto == null || !configurationDto.isAdminPasswordSet()) {
                systemState = SystemStatusDto.SystemState.NOT_COMMISSIONED;
            }
            systemStatusDto.setSystemState(systemState);

            Date now = new Date();
            TimeZone timeZone = Calendar.getInstance().getTimeZone();
            // The short name depends on whether daylight time is in effect now, and it is shown in
            // the user's locale.
            String timeZoneDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(now), TimeZone.SHORT, LocaleService.getUserLocale());
            // Despite the variable name, getOffset at the current instant includes daylight
            // saving. Example for UTC−5:30: the offset is -19,800,000 ms; 19,800,000 / 60,000 =
            // 330 and 330 % 60 = 30 minutes; 19,800,000 / 3,600,000 = 5 hours; the result is
            // formatted as "-0530".
            int rawOffset = timeZone.getOffset(now.getTime());
            int rawOffsetAbs = Math.abs(rawOffset);
            int minutes = (rawOffsetAbs / (60 * 1000)) % 60;
            int hours = (rawOffsetAbs / (60 * 60 * 1000)) % 24;
            String modifier = (rawOffset >= 0) ? "+" : "-";

            systemStatusDto.setTimezone(timeZoneDisplayName);
            systemStatusDto.setTimezoneOffset(String.format("%s%02d%02d", modifier, hours, minutes));

        return systemStatusDto;
    }


    @Async
    SystemStatusDto.EventCounts getEventCounts(Date timesince) {
        SystemStatusDto.EventCounts eventCounts = new SystemStatusDto.EventCounts();

        Query alarmQuery = new Query();
        alarmQuery.setFilter(new Query.QueryGTFilter("alarmTime", timesince));

        QueryResult<AlarmDto> alarmQueryResult = alarmService.getAlarms(alarmQuery);
        for (AlarmDto alarmDto : alarmQueryResult.getResults()) {
            eventCounts.increaseCounter(alarmDto.getAlarmType());
        }

        //Future: We should stash all counts through when events happen, instead of running queries. Unknown other events can arise later.

        Query maintenanceQuery = new Query();
        maintenanceQuery.setFilter(new Query.QueryGTFilter("actualStart", timesince));
        maintenanceQuery.setTop(1L); // we only care about the count, only need one result

        QueryResult<MaintenanceEventDto> maintenanceQueryResult = maintenanceService.getMaintenanceEvents(maintenanceQuery);
        // The total count reports every matching event, even though at most one row is fetched.
        eventCounts.setMaintenance(maintenanceQueryResult.getTotalCount());

        return eventCounts;
    }
}
