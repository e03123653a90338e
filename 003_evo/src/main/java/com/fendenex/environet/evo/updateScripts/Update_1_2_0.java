/*
 * Version 1.2.0 update step that adds default rack-space points to racks whose collection has
 * none. After an admin login, one Hibernate transaction loads all racks. For each rack with an
 * empty RACK_SPACE map, it builds default points from the rack's front and rear unit counts and
 * appends them to the collection's output points. It then saves the collection and updates the
 * rack's Niagara component. Racks that already have any space point are skipped, so a rerun adds
 * nothing to them.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class Update_1_2_0 implements UpdateScript {

    private final CollectionService collectionService;
    private final NiagaraComponentService niagaraComponentService;
    private final RackService rackService;

    @Override
    public String getVersion() {
        return "1.2.0";
    }

    @Override
    public void runUpdate() {
        addRackSpacepoints();
    }


    private void addRackSpacepoints() {
        EvoLogger.info("Adding rack space points.");

        // Log in as admin
        try {
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            environetLoginModule.loginAsAdmin();
        } catch (LoginException ex) {
            // A failed login stops the update before the transaction starts.
            throw new RuntimeException("Server admin login failed.", ex);
        }
        HibernateTransactionManager.execute(em -> {
            // Select all existing racks
            List<RackEntity> allRacks = rackService.getAllRackEntities(em);

            for (RackEntity rack : allRacks) {
                Map<String, PointEntity> rackSpacePointsMap = collectionService.getCollectionTagPointEntityMap(rack.getCollection(), CollectionTagType.RACK_SPACE);
                // Only an empty map of space points triggers creation; one existing space point is
                // enough to skip the rack.
                if (CollectionUtils.isEmpty(rackSpacePointsMap.values())) {
                    CollectionEntity collectionEntity = rack.getCollection();
                    RackDto rackDto = rackService.convertToDto(rack, false);
                    CollectionDto collectionDto = collectionService.convertToDto(collectionEntity, false);
                    // Unit counts are passed as text, e.g. 42 front units become "42".
                    List<PointDto> spacePointList = rackService.createDefaultPointList(
                        rackDto,
                        collectionDto,
                        String.valueOf(rack.getRackUnitsFront()),
                        String.valueOf(rack.getRackUnitsRear()));
                    // Existing output points are kept and the new space points are appended after
                    // them; a null list starts empty.
                    List<PointDto> outputPoints = collectionDto.getOutputPoints() == null ? new ArrayList<>() : collectionDto.getOutputPoints();
                    outputPoints.addAll(spacePointList);
                    collectionDto.setOutputPoints(outputPoints);
                    // Copies the merged DTO back into the rack's collection entity so the save
                    // below persists the new points.
                    collectionService.convertToExistingEntity(collectionDto, collectionEntity);

                    // persist collection
                    collectionService.updateCollectionInTransaction(collectionEntity, em);

                    // update corresponding niagara component
                    niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(rack));
                }
            }
        });
    }
}
