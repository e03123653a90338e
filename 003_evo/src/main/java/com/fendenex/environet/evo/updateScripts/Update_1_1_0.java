/*
 * Version 1.1.0 update step that gives racks lacking a capacity-percent point one such point.
 * After an admin login, one Hibernate transaction walks all racks. For each rack whose
 * RACK_CAPACITY map has no "KW_CAPACITY_PERCENT" entry, it first makes sure a "TOTAL_KW" point
 * exists, then creates the capacity point. It saves the collection and pushes the rack to the
 * Niagara component service. Racks that already have the point are skipped, so a rerun leaves them
 * untouched.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class Update_1_1_0 implements UpdateScript {

    private final CollectionService collectionService;
    private final NiagaraComponentService niagaraComponentService;
    private final RackService rackService;
    private final RackCircuitAssociationService rackCircuitAssociationService;


    @Override
    public String getVersion() {
        return "1.1.0";
    }

    @Override
    public void runUpdate() {
        addRackCapacityPoint();
    }

    private void addRackCapacityPoint() {
        EvoLogger.info("Adding rack capacity points.");

        // Log in as admin
        try {
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            environetLoginModule.loginAsAdmin();
        } catch (LoginException ex) {
            // A failed login aborts the update before any rack is read.
            throw new RuntimeException("Server admin login failed.", ex);
        }

        HibernateTransactionManager.execute((em) -> {
            // Select all existing racks
            List<RackEntity> allRacks = rackService.getAllRackEntities(em);

            // Racks without a capacity percent point get one, plus a total kW point if that is missing too.
            for (RackEntity rack : allRacks) {

                // check for capacity percent point
                Map<String, PointEntity> rackCapacityMap = collectionService.getCollectionTagPointEntityMap(rack.getCollection(), CollectionTagType.RACK_CAPACITY);
                // A missing key and a key mapped to null both count as absent.
                if (rackCapacityMap.get("KW_CAPACITY_PERCENT") == null) {

                    // check for total kw point
                    Map<String, PointEntity> rackTotals = collectionService.getCollectionTagPointEntityMap(rack.getCollection(), CollectionTagType.RACK_CIRCUIT_TOTAL);
                    if (rackTotals.get("TOTAL_KW") == null) {

                        // add total kw point
                        CollectionDto collectionDto = collectionService.convertToDto(rack.getCollection(), false);
                        // An absent output list is replaced by an empty one before setTotalOutputs
                        // receives the DTO.
                        if (collectionDto.getOutputPoints() == null) {
                            collectionDto.setOutputPoints(new ArrayList<>());
                        }
                        rackCircuitAssociationService.setTotalOutputs(collectionDto, null);
                        // DTO changes are copied back into the rack's own collection entity, which
                        // the next call then saves.
                        collectionService.convertToExistingEntity(collectionDto, rack.getCollection());

                        // The total kW point is saved before the capacity point is created, so
                        // both exist when the capacity point is added.
                        collectionService.updateCollectionInTransaction(rack.getCollection(), em);
                    }

                    // add capacity percent point

                    rackService.createCapacityPercentPoint(rack);
                    // Second save of the same collection, this time holding the new capacity
                    // percent point.
                    collectionService.updateCollectionInTransaction(rack.getCollection(), em);

                    // Runs per rack inside the transaction, after that rack's points are saved.
                    niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(rack));
                }
            }
        });
    }
}
