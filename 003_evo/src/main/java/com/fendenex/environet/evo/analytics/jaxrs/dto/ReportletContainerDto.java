/*
 * Places one reportlet on a report page by position, size and page number, with Lombok accessors
 * and equality that includes BaseDto's fields.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletContainerDto extends BaseDto {
  private int xLocation;
  private int yLocation;
  private int height;
  private int width;
  private int pageNumber;
  private ReportletDto reportlet;
}
