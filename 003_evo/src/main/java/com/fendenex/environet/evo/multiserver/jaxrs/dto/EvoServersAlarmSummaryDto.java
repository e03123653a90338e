/*
 * Pairs the alarm-summary fields it inherits with the evo server they came from.
 */
package com.fendenex.environet.evo.multiserver.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class EvoServersAlarmSummaryDto extends AlarmSummaryDto {
    /**
     * With callSuper set to true, equality compares this field together with the inherited summary
     * fields.
     */
    private EvoServerDto evoServerDto;
}
