package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Keeps the circuit totals of a rack: the rack's collection takes the amps, kVA and kW points of
 * the circuits that feed it as input points, and holds derived output points tagged
 * RACK_CIRCUIT_TOTAL that add them up, over all circuits (tags TOTAL_AMPS, TOTAL_KVA, TOTAL_KW)
 * and per rack feed (tags "feed name|AMPS" and so on, point names "feed name Amps").
 */
@Service
public class RackCircuitAssociationService {

    /**
     * These must equal "TOTAL_" plus the ElectricalProperty name, because that is how
     * setTotalOutputs builds the tags of the overall totals.
     */
    public static final String TOTAL_AMPS = "TOTAL_AMPS";
    public static final String TOTAL_KVA = "TOTAL_KVA";
    public static final String TOTAL_KW = "TOTAL_KW";
    /**
     * Separates the feed name from the property in the tag of a per-feed total.
     */
    public static final String FEED_TAG_SEPARATOR = "|";

    /**
     * The two arrays are paired by index, so both must keep the same length and order (AMPS with
     * "Amps", KVA with "kVA", KW with "kW").
     */
    private static final ElectricalProperty[] TOTAL_PROPERTIES = {ElectricalProperty.AMPS, ElectricalProperty.KVA, ElectricalProperty.KW};
    private static final String[] TOTAL_POINT_NAME_SUFFIXES = {"Amps", "kVA", "kW"};

    private final PointService pointService;
    private final CollectionService collectionService;

    public RackCircuitAssociationService(@Lazy PointService pointService, @Lazy CollectionService collectionService) {
        this.pointService = pointService;
        this.collectionService = collectionService;
    }

    /**
     * Sets the input points and the circuit total points of a rack's collection. With a circuit
     * list, the inputs become the amps, kVA and kW points of those circuits and a set of totals is
     * kept per rack feed as well; with null, the collection's present input points are totalled.
     * Total points that exist already keep their ids and only get a new formula; totals of feeds
     * that no longer feed the rack are dropped.
     */
    public void setTotalOutputs(CollectionDto collectionDto, List<CircuitDto> circuitDtos) {
        // Output and tagged point lists may arrive null; later steps search, add to and remove
        // from them.
        if (collectionDto.getOutputPoints() == null) {
            collectionDto.setOutputPoints(new ArrayList<>());
        }
        if (collectionDto.getTaggedPoints() == null) {
            collectionDto.setTaggedPoints(new ArrayList<>());
        }

        // tag -> point ids that the total adds up; insertion order gives the order of the points
        Map<String, List<String>> totalInputs = new LinkedHashMap<>();
        Map<String, String> totalNames = new LinkedHashMap<>();
        // The three overall totals are always kept, even for a rack without circuits, and then get
        // the formula "0".
        for (int i = 0; i < TOTAL_PROPERTIES.length; i++) {
            String tag = "TOTAL_" + TOTAL_PROPERTIES[i].name();
            totalInputs.put(tag, new ArrayList<>());
            totalNames.put(tag, "Total " + TOTAL_POINT_NAME_SUFFIXES[i]);
        }

        if (circuitDtos != null) {
            List<PointDto> inputPoints = new ArrayList<>();
            for (CircuitDto circuitDto : circuitDtos) {
                CircuitPointMapper mapper = new CircuitPointMapper(circuitDto);
                // A circuit without a rack feed, or with a blank feed name, counts only toward the
                // overall totals.
                String feedName = circuitDto.getRackFeed() != null ? circuitDto.getRackFeed().getName() : null;
                for (int i = 0; i < TOTAL_PROPERTIES.length; i++) {
                    PointDto pointDto = mapper.get(TOTAL_PROPERTIES[i]);
                    // A circuit point that is missing or has no id cannot go into a formula, so it
                    // is skipped.
                    if (pointDto == null || StringUtils.isNullOrBlank(pointDto.getId())) {
                        continue;
                    }
                    // The input point carries only the id, as a reference to the circuit's point.
                    PointDto inputPoint = new PointDto();
                    inputPoint.setId(pointDto.getId());
                    inputPoints.add(inputPoint);
                    totalInputs.get("TOTAL_" + TOTAL_PROPERTIES[i].name()).add(pointDto.getId());
                    if (!StringUtils.isNullOrBlank(feedName)) {
                        // Feed "A" with AMPS gives tag "A|AMPS" and point name "A Amps". Feed
                        // totals follow the overall ones in totalInputs, in the order the feeds
                        // are first seen.
                        String feedTag = feedName + FEED_TAG_SEPARATOR + TOTAL_PROPERTIES[i].name();
                        totalInputs.computeIfAbsent(feedTag, k -> new ArrayList<>()).add(pointDto.getId());
                        totalNames.put(feedTag, feedName + " " + TOTAL_POINT_NAME_SUFFIXES[i]);
                    }
                }
            }
            // The circuit list replaces all input points of the collection.
            collectionDto.setInputPoints(inputPoints);
        } else if (collectionDto.getInputPoints() != null) {
            for (PointDto inputPoint : collectionDto.getInputPoints()) {
                if (inputPoint.getElectricalProperty() != null && !StringUtils.isNullOrBlank(inputPoint.getId())) {
                    List<String> ids = totalInputs.get("TOTAL_" + inputPoint.getElectricalProperty().name());
                    if (ids != null) {
                        ids.add(inputPoint.getId());
                    }
                }
            }
        }

        Map<String, PointDto> existingTotals = collectionService.getCollectionTagPointMap(collectionDto, CollectionTagType.RACK_CIRCUIT_TOTAL);
        List<CollectionDto.CollectionTagDto> tags = new ArrayList<>();
        for (Map.Entry<String, List<String>> total : totalInputs.entrySet()) {
            String formula = buildSumFormula(total.getValue());
            PointDto existing = findOutputPoint(collectionDto, existingTotals.get(total.getKey()));
            if (existing != null) {
                // A point that already has a proxy config keeps its value source; only the formula
                // and name are replaced.
                if (existing.getProxyConfig() == null) {
                    existing.setProxyConfig(new PointDto.ProxyConfig());
                    existing.getProxyConfig().setValueSource(PointValueSource.DERIVED);
                }
                existing.getProxyConfig().setDerivedFormula(formula);
                existing.setName(totalNames.get(total.getKey()));
                // The tag list is rebuilt in full and replaces all RACK_CIRCUIT_TOTAL tags at the
                // end, so every total that is kept must add its tag here.
                tags.add(collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_TOTAL, existing, total.getKey()));
            } else {
                collectionService.createTaggedSystemPoint(formula, totalNames.get(total.getKey()), total.getKey(), tags,
                        collectionDto.getOutputPoints(), CollectionTagType.RACK_CIRCUIT_TOTAL);
            }
        }

        // Totals of feeds that no longer feed this rack are removed with their points.
        Set<String> keptTags = totalInputs.keySet();
        for (Map.Entry<String, PointDto> existingTotal : existingTotals.entrySet()) {
            if (!keptTags.contains(existingTotal.getKey())) {
                PointDto stale = findOutputPoint(collectionDto, existingTotal.getValue());
                // Without a circuit list the feed totals are missing from totalInputs but are not
                // stale. They keep their tag and their old formula, and are not removed.
                if (circuitDtos == null && existingTotal.getKey().contains(FEED_TAG_SEPARATOR)) {
                    if (stale != null) {
                        tags.add(collectionService.createCollectionTagDto(CollectionTagType.RACK_CIRCUIT_TOTAL, stale, existingTotal.getKey()));
                    }
                } else if (stale != null) {
                    collectionDto.getOutputPoints().remove(stale);
                }
            }
        }
        collectionService.replaceCollectionTagsByType(collectionDto, CollectionTagType.RACK_CIRCUIT_TOTAL, tags);
    }

    /**
     * A feed's name is part of the names and tags of the per-feed totals of every rack it feeds,
     * so renaming the feed renames those too.
     */
    public void renameRackFeed(RackFeedEntity rackFeedEntity, String oldFeedName, EntityManager em) {
        // A feed without circuits reaches no rack, so there is nothing to rename.
        if (CollectionUtils.isEmpty(rackFeedEntity.getCircuits())) {
            return;
        }
        // Several circuits of one feed can sit in the same rack; Set.add returning false skips a
        // collection that was already handled.
        Set<String> renamedCollectionIds = new HashSet<>();
        // The separator is part of the prefix, so renaming feed "A" does not touch tags of feed
        // "AB" such as "AB|KW".
        String oldTagPrefix = oldFeedName + FEED_TAG_SEPARATOR;
        for (CircuitEntity circuitEntity : rackFeedEntity.getCircuits()) {
            RackEntity rackEntity = circuitEntity.getRack();
            if (rackEntity == null || rackEntity.getCollection() == null
                    || !renamedCollectionIds.add(rackEntity.getCollection().getId())) {
                continue;
            }
            CollectionEntity collectionEntity = rackEntity.getCollection();
            if (CollectionUtils.isEmpty(collectionEntity.getTaggedPoints())) {
                continue;
            }
            for (CollectionEntity.CollectionTag tag : collectionEntity.getTaggedPoints()) {
                if (tag.getTagType() == CollectionTagType.RACK_CIRCUIT_TOTAL && tag.getTag() != null
                        && tag.getTag().startsWith(oldTagPrefix)) {
                    // Renaming "A" to "B" turns "A|KW" into "B|KW".
                    tag.setTag(rackFeedEntity.getName() + FEED_TAG_SEPARATOR + tag.getTag().substring(oldTagPrefix.length()));
                    PointEntity pointEntity = tag.getPoint();
                    // "A kW" becomes "B kW". A name that no longer starts with the old feed name
                    // and a space is left unchanged.
                    if (pointEntity != null && pointEntity.getName() != null && pointEntity.getName().startsWith(oldFeedName + " ")) {
                        pointEntity.setName(rackFeedEntity.getName() + pointEntity.getName().substring(oldFeedName.length()));
                    }
                }
            }
            // The collection is saved and its station component updated once per rack, after all
            // of its tags have been changed.
            collectionService.updateCollectionInTransaction(collectionEntity, em);
            collectionService.updateNiagaraComponentInTransaction(collectionEntity);
        }
    }

    /**
     * "{id1} + {id2} + ...", or "0" when there is nothing to add.
     */
    private String buildSumFormula(List<String> pointIds) {
        if (pointIds.isEmpty()) {
            return "0";
        }
        StringBuilder formula = new StringBuilder();
        for (String pointId : pointIds) {
            if (formula.length() > 0) {
                formula.append(" + ");
            }
            // Ids "p1" and "p2" give "{p1} + {p2}".
            formula.append("{").append(pointId).append("}");
        }
        return formula.toString();
    }

    /**
     * The output point of the collection that a tag refers to, matched by id, else by name.
     */
    private PointDto findOutputPoint(CollectionDto collectionDto, PointDto taggedPoint) {
        if (taggedPoint == null) {
            return null;
        }
        // The first match wins. Names are compared only when the tagged point has no id.
        for (PointDto outputPoint : collectionDto.getOutputPoints()) {
            if ((taggedPoint.getId() != null && taggedPoint.getId().equals(outputPoint.getId()))
                    || (taggedPoint.getId() == null && taggedPoint.getName() != null && taggedPoint.getName().equals(outputPoint.getName()))) {
                return outputPoint;
            }
        }
        return null;
    }
}
