/*
 * Version 1.4.2 update step that ensures the "Info Alarm Class" exists after an admin login. When
 * getAlarmClass finds nothing but a class with that name exists, that class is renamed to "Info
 * Alarm Class Custom" before the default class is created.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.svc.AlarmClassService;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import javax.security.auth.login.LoginException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class Update_1_4_2 implements UpdateScript {

    private final AlarmClassService alarmClassService;

    @Override
    public String getVersion() {
        return "1.4.2";
    }

    @Override
    public void runUpdate() {
        try {
            EnvironetLoginModule loginModule = new EnvironetLoginModule();
            loginModule.loginAsAdmin();

        } catch (LoginException e) {
            throw new RuntimeException("Server admin login failed.", e);
        }
        insertInfoAlarmClass();
    }


    private void insertInfoAlarmClass() {
        AlarmClassDto infoAlarmClassById = alarmClassService.getAlarmClass("Info Alarm Class");
        if (infoAlarmClassById == null ) {
            AlarmClassDto infoAlarmClassByName = alarmClassService.getAlarmClassByName("Info Alarm Class");
            if (infoAlarmClassByName != null) {
                // Renaming means the newly created default class and the existing one no longer
                // share a name.
                infoAlarmClassByName.setName("Info Alarm Class Custom");
                alarmClassService.updateAlarmClass(infoAlarmClassByName, infoAlarmClassByName.getId());
            }

            // Runs whether or not a same-named class was found, but only when the first lookup
            // returned null.
            alarmClassService.createAlarmClass(alarmClassService.getInfoAlarmClassDto());
        }
    }
}
