/*
 * Passes alarm reads, updates and deletes through to the Niagara alarm DAO after checking the
 * category id or the query filter. Updates first apply the current principal's permissions, which
 * may shrink the body to a bare acknowledgement. They then stamp the principal's name as the
 * acknowledger and as the author of any new notes. Because stamping happens after the permission
 * step, even a shrunk body gets acknowledgedBy set.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NotAuthorizedException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AlarmService {

    private final NiagaraAlarmDao niagaraAlarmDao;

    private final UserService userService;

    /**
     * A null id is rejected here rather than being passed on to Niagara.
     */
    public AlarmDto getAlarm(String alarmCatId) {
        if (alarmCatId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }

        return niagaraAlarmDao.getAlarm(alarmCatId);
    }

    /**
     * No filter check here, unlike the batch update and delete methods.
     */
    public QueryResult<AlarmDto> getAlarms(Query query) {
        return niagaraAlarmDao.getAlarms(query);
    }

    public AlarmDto updateAlarm(AlarmDto alarmDto, String alarmCatId) {

        if (alarmCatId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }
        alarmDto = getAlarmForAckPermissions(alarmDto);
        setAcknowledgedBy(alarmDto);
        setNoteCreatedBy(alarmDto);
        return niagaraAlarmDao.updateAlarm(alarmDto, alarmCatId);
    }

    /**
     * One body is applied to every alarm the filter matches; a missing filter is rejected before
     * the permission check.
     */
    public BatchResultDto updateAlarms(Query query, AlarmDto alarmDto) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        alarmDto = getAlarmForAckPermissions(alarmDto);
        setAcknowledgedBy(alarmDto);
        setNoteCreatedBy(alarmDto);
        return niagaraAlarmDao.updateAlarms(query, alarmDto);
    }

    public void deleteAlarm(String alarmCatId) {

        if (alarmCatId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }

        niagaraAlarmDao.deleteAlarm(alarmCatId);
    }

    /**
     * A query with no filter is rejected before anything is sent to Niagara.
     */
    public BatchResultDto deleteAlarms(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        return niagaraAlarmDao.deleteAlarms(query);
    }

    /**
     * Requires a Niagara user. A user who may only read and acknowledge is limited to
     * acknowledging, so the update is reduced to just the acknowledgement.
     *
     * @param alarmDto AlarmDto update body
     * @return the AlarmDto to apply
     */
    private AlarmDto getAlarmForAckPermissions(AlarmDto alarmDto) {
        // With no Niagara user, the denial message key is looked up with a null user.
        if (EvoContext.getUserPrincipal().getNiagaraUser() == null) {
            throw new NotAuthorizedException(userService.getPermissionDeniedMessageKey(null));
        }

        UserDto niagaraUserDto = EvoContext.getUserPrincipal().getNiagaraUser();
        // A read-and-acknowledge user who sends acknowledged=false is refused. Otherwise the body
        // is replaced with a fresh DTO, so notes and every other field from the request are
        // dropped.
        if (userService.isReadAck(niagaraUserDto)) {
            if (!alarmDto.isAcknowledged()) {
                throw new NotAuthorizedException(userService.getPermissionDeniedMessageKey(niagaraUserDto));
            }
            alarmDto = new AlarmDto();
            alarmDto.setAcknowledged(true);
        }
        return alarmDto;
    }

    /**
     * Only acknowledging bodies are stamped, and any acknowledgedBy sent in the body is
     * overwritten.
     */
    private void setAcknowledgedBy(AlarmDto alarmDto) {
        if (alarmDto != null && alarmDto.isAcknowledged()) {
            alarmDto.setAcknowledgedBy(EvoContext.getUserPrincipal().getName());
        }
    }
    /**
     * A note with neither a created time nor an author is treated as new and gets the principal's
     * name. Notes that already have either field keep their values.
     */
    private void setNoteCreatedBy(AlarmDto alarmDto) {
        if (alarmDto == null || alarmDto.getNotes() == null) {
            return;
        }

        for (AlarmDto.Note note : alarmDto.getNotes()) {
            if (note.getCreatedTime() == null && note.getCreatedBy() == null) {
                note.setCreatedBy(EvoContext.getUserPrincipal().getName());
            }
        }
    }
}
