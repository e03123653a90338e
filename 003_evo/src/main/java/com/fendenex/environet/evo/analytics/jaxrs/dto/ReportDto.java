/*
 * Carries one report's definition for JAX-RS and JAXB binding: its text fields, page layout,
 * delivery schedules and the reportlet containers placed on its pages. Lombok generates accessors,
 * equals and hashCode, and equality also compares BaseDto's fields. Bean validation limits each
 * string field to 255 characters. Field-level access binds the fields directly, several under
 * shorter XML element names.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.time.DayOfWeek;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportDto extends BaseDto {
  @Size(max = 255, message = "{TITLE_INVALID_LENGTH}")
  private String title;
  @Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
  private String description;
  @Size(max = 255, message = "{USER_GROUPING_INVALID_LENGTH}")
  private String userGrouping;
  private boolean autoArchive;
  @XmlElement(name = "paper")
  @Size(max = 255, message = "{PAPER_SIZE_INVALID_LENGTH}")
  private String paperSize;
  private boolean landscape;
  @XmlElement(name = "sched")
  @Valid
  private List<Schedule> schedules;
  private List<ReportletContainerDto> reportletContainers;

  /**
   * Not a BaseDto, so its equality compares only these fields.
   */
  @Data
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Schedule {
    private String id;
    private ScheduleType scheduleType;
    @XmlElement(name = "time")
    @Size(max = 255, message = "{TIME_OF_DAY_INVALID_LENGTH}")
    private String timeofDay;
    private DayOfWeek dayOfWeek;
    /**
     * A primitive int, so an absent value binds as 0.
     */
    private int dayOfMonth;
    @XmlElement(name = "saveLoc")
    @Size(max = 255, message = "{SAVE_FILE_LOCATION_INVALID_LENGTH}")
    private String saveFileLocation;
    @XmlElement(name = "email")
    @Size(max = 255, message = "{EMAIL_INVALID_LENGTH}")
    private String emailRecipient;
    private FileType fileFormat;
  }
}
