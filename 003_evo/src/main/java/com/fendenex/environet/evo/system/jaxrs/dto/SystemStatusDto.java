package com.fendenex.environet.evo.system.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import com.fendenex.common.AlarmType;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;

import lombok.Data;

/**
 * The state of the system as a whole; user, event counts and component status are left out of a
 * minimal status.
 */
@XmlRootElement
@Data
public class SystemStatusDto {

    private String systemName;

    private SystemState systemState;

    private String restoreMessage;

    /**
     * Left null in a minimal status, as are eventCountsSinceTime and componentStatus.
     */
    private UserDto currentUser;

    private EventCounts eventCountsSinceTime;

    private ComponentStatusDto componentStatus;

    private String timezone;

    private String timezoneOffset;

    public enum SystemState {
        RUNNING,
        RESTORE_IN_PROGRESS,
        BACKUP_IN_PROGRESS,
        RESTARTING,
        NOT_COMMISSIONED
    }

    /**
     * Alarms since a time, counted by alarm type, and maintenance events started since then.
     */
    @Data
    public static class EventCounts {

        private int info;

        private int warning;

        private int alarm;

        private int down;

        /**
         * Not changed by increaseCounter; maintenance events are counted separately.
         */
        private int maintenance;

        public void increaseCounter(AlarmType alarmType) {
            // Null is ignored, and types other than these four leave every counter unchanged.
            if (alarmType == null) {
                return;
            }
            switch (alarmType) {
                case INFO:
                    info++;
                    break;
                case WARNING:
                    warning++;
                    break;
                case ALARM:
                    alarm++;
                    break;
                case DOWN:
                    down++;
                    break;
            }
        }
    }
}
