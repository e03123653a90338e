/*
 * Version 1.4.0 update step that runs two steps after an admin login. The first moves inline span
 * styling out of USER_TEXT reportlets into separate font data, leaving plain text with newlines.
 * The second creates the "Info Alarm Class" alarm class when getAlarmClass finds none under that
 * name.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.AlarmClassService;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class Update_1_4_0 implements UpdateScript {

    private final ReportletService reportletService;
    private final AlarmClassService alarmClassService;

    @Override
    public String getVersion() {
        return "1.4.0";
    }

    @Override
    public void runUpdate() {
        try {
            EnvironetLoginModule loginModule = new EnvironetLoginModule();
            loginModule.loginAsAdmin();

        } catch (LoginException e) {
            // A failed login stops both steps from running.
            throw new RuntimeException("Server admin login failed.", e);
        }
        refactorUserText();
        insertInfoAlarmClass();
    }

    private void refactorUserText() {
        EvoLogger.info("Breaking html out of user text visualizations.");
        // Reportlets are read and converted inside one transaction; each is then saved through its
        // own updateReportlet call.
        List<ReportletDto> userTexts = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportletEntity> textVisualizations = em.createQuery("SELECT reportlet FROM ReportletEntity reportlet WHERE reportlet.chartType = 'USER_TEXT'").getResultList();
            List<ReportletDto> userTextDtos = new ArrayList<>();
            for (ReportletEntity textVisualization : textVisualizations) {
                userTextDtos.add(reportletService.convertToDto(textVisualization));
            }
            return userTextDtos;
        });

        // For example, `<span style="font-family: 'Open Sans', font-size: 12, color: X,
        // font-weight: Y, font-style: Z">Hi<br/>there</span>` yields family "Open Sans", size "12"
        // and text "Hi<br/>there". Size allows only one or two digits. The text group's dot does
        // not cross line breaks, so text containing a real newline fails to match.
        Pattern pattern = Pattern.compile("<span style=\"font-family: '(?<family>[\\w ]+)', font-size: (?<size>\\d{1,2}), color: (?<color>\\w+), font-weight: (?<weight>\\w+), font-style: (?<style>\\w+)\">(?<text>.+)</span>");

        for (ReportletDto visualization : userTexts) {
            // Reportlets with no saved text are skipped.
            if (visualization.getUserData() == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(visualization.getUserData());
            // find allows text around the span; on a match only the span's inner text is kept, and
            // reportlets without a match are left unchanged.
            if (matcher.find()) {
                ReportletDto.FontData fontData = new ReportletDto.FontData();
                fontData.setWeight(CommonUtils.enumLookup(matcher.group("weight"), FontWeight.class));
                fontData.setStyle(CommonUtils.enumLookup(matcher.group("style"), FontStyle.class));
                fontData.setSize(Integer.parseInt(matcher.group("size")));
                // Spaces become underscores before the enum lookup, so "Open Sans" is looked up as
                // "Open_Sans".
                fontData.setFamily(CommonUtils.enumLookup(matcher.group("family").replace(" ", "_"), FontFamily.class));
                fontData.setColor(CommonUtils.enumLookup(matcher.group("color"), FontColor.class));
                visualization.setFontData(fontData);
                // Each `<br/>` becomes a newline, so "Hi<br/>there" becomes "Hi", a newline, then
                // "there".
                visualization.setUserData(matcher.group("text").replace("<br/>", "\n"));
                reportletService.updateReportlet(visualization);
            }
        }
    }

    private void insertInfoAlarmClass() {
        // Creates the class only when the lookup returns null, so a rerun adds no second copy.
        if (alarmClassService.getAlarmClass("Info Alarm Class") == null) {
            alarmClassService.createAlarmClass(alarmClassService.getInfoAlarmClassDto());
        }
    }
}
