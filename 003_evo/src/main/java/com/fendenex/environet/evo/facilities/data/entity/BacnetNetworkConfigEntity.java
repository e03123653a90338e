/*
 * Stores a BACnet network number and object id as one row of bacnet_network_config, with its
 * identifier coming from BaseIdentifierEntity.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "bacnet_network_config")
@NoArgsConstructor
public class BacnetNetworkConfigEntity extends BaseIdentifierEntity {
    private Integer networkNumber;

    private Integer objectId;
}
