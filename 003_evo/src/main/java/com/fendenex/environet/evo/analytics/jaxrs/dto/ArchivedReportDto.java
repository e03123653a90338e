package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A rendered copy of a report. Only the title, description and grouping can be changed; the file
 * type is the name of a FileType constant.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchivedReportDto extends BaseDto {
  @Size(max = 255, message = "{TITLE_INVALID_LENGTH}")
  private String title;
  @Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
  private String description;
  @Size(max = 255, message = "{USER_GROUPING_INVALID_LENGTH}")
  private String userGrouping;
  private String originalReportId;
  private String filePath;
  /**
   * The FileType constant name as text, such as "PDF".
   */
  private String fileType;
}
