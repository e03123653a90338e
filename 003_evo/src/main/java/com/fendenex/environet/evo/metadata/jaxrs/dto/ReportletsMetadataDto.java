package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The choices for reportlets: the user groupings in use, chart types, sort methods and the fonts
 * of user text.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletsMetadataDto {
    /**
     * These group names are read from saved reportlets. The other lists come from enums.
     */
    private List<String> userGroupings;
    /**
     * Every ReportletChartType except QUICK_LABEL, as MetadataService fills it.
     */
    private List<DisplayValueMetadataDto> chartTypes;
    private List<DisplayValueMetadataDto> sortMethods;
    private List<DisplayValueMetadataDto> fontFamilies;
    private List<DisplayValueMetadataDto> fontColors;
    private List<DisplayValueMetadataDto> fontStyles;
    private List<DisplayValueMetadataDto> fontWeights;
}
