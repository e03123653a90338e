/*
 * Wraps a CircuitDto so that each of its measurement points can be read or replaced by
 * ElectricalProperty key instead of through named accessors. The constructor first adds any phase
 * sub-objects that the circuit's phase code calls for. It then fills two parallel maps with getter
 * and setter references bound to the circuit-level fields and to the fields of each present phase.
 * getCircuitPoints, get and set all work through those maps, so every read and write goes straight
 * to the DTO passed in, which the constructor may itself change.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircuitPointMapper {

    /**
     * Holds the same keys as setters, because addToMaps is the only place that fills either map
     * and it always puts into both.
     */
    private final Map<ElectricalProperty, MapGetter> getters = new HashMap<>();
    private final Map<ElectricalProperty, MapSetter> setters = new HashMap<>();

    /**
     * Mutates the given DTO. With a null phase code no phase objects are created, and only phases
     * already on the DTO get mapped.
     */
    public CircuitPointMapper(CircuitDto circuitDto) {
        // Make sure we have the needed phase objects
        Phase circuitPhase = circuitDto.getPhase();
        boolean shouldHavePhaseA = false;
        boolean shouldHavePhaseB = false;
        boolean shouldHavePhaseC = false;
        // Reversed letter orders such as BA or CB name the same set of phases as AB or BC, so they
        // share a case here.
        if (circuitPhase != null) {
            switch (circuitPhase) {
                case A:
                    shouldHavePhaseA = true;
                    break;
                case B:
                    shouldHavePhaseB = true;
                    break;
                case C:
                    shouldHavePhaseC = true;
                    break;

                case AB:
                case BA:
                    shouldHavePhaseA = true;
                    shouldHavePhaseB = true;
                    break;

                case BC:
                case CB:
                    shouldHavePhaseB = true;
                    shouldHavePhaseC = true;
                    break;

                case CA:
                case AC:
                    shouldHavePhaseA = true;
                    shouldHavePhaseC = true;
                    break;

                case ABC:
                case BCA:
                case CAB:
                    shouldHavePhaseA = true;
                    shouldHavePhaseB = true;
                    shouldHavePhaseC = true;
                    break;
            }
        }
        // A phase object that already exists is kept. Only missing ones are created, so that the
        // per-phase mapping below has an object to bind to and set can later fill it.
        if (shouldHavePhaseA && circuitDto.getPhaseA() == null) {
            circuitDto.setPhaseA(new CircuitDto.CircuitPhaseDto());
        }
        if (shouldHavePhaseB && circuitDto.getPhaseB() == null) {
            circuitDto.setPhaseB(new CircuitDto.CircuitPhaseDto());
        }
        if (shouldHavePhaseC && circuitDto.getPhaseC() == null) {
            circuitDto.setPhaseC(new CircuitDto.CircuitPhaseDto());
        }

        // Each reference is bound to this circuitDto instance, so reads and writes through the
        // maps change the caller's object.
        addToMaps(ElectricalProperty.AMPS, circuitDto::getAmps, circuitDto::setAmps);
        addToMaps(ElectricalProperty.AMPS_N, circuitDto::getAmpsN, circuitDto::setAmpsN);
        addToMaps(ElectricalProperty.AMPS_EARTH, circuitDto::getAmpsEarth, circuitDto::setAmpsEarth);
        addToMaps(ElectricalProperty.AMPS_DEMAND, circuitDto::getAmpsDemand, circuitDto::setAmpsDemand);
        addToMaps(ElectricalProperty.AMPS_DEMAND_MAX, circuitDto::getAmpsDemandMax, circuitDto::setAmpsDemandMax);
        addToMaps(ElectricalProperty.AMPS_MAX, circuitDto::getAmpsMax, circuitDto::setAmpsMax);
        addToMaps(ElectricalProperty.AMPS_AVG, circuitDto::getAmpsAvg, circuitDto::setAmpsAvg);
        addToMaps(ElectricalProperty.AMPS_UNBALANCE, circuitDto::getAmpsUnbalance, circuitDto::setAmpsUnbalance);
        addToMaps(ElectricalProperty.BREAKER_SIZE, circuitDto::getBreakerSize, circuitDto::setBreakerSize);
        addToMaps(ElectricalProperty.LOAD_PERCENT, circuitDto::getLoadPercent, circuitDto::setLoadPercent);
        addToMaps(ElectricalProperty.VOLTS_LN, circuitDto::getVoltsLn, circuitDto::setVoltsLn);
        addToMaps(ElectricalProperty.VOLTS_LL, circuitDto::getVoltsLl, circuitDto::setVoltsLl);
        addToMaps(ElectricalProperty.VOLTS_LL_AVG, circuitDto::getVoltsLlAvg, circuitDto::setVoltsLlAvg);
        addToMaps(ElectricalProperty.VOLTS_LN_AVG, circuitDto::getVoltsLnAvg, circuitDto::setVoltsLnAvg);
        addToMaps(ElectricalProperty.VOLTS_UNBALANCE, circuitDto::getVoltsUnbalance, circuitDto::setVoltsUnbalance);
        addToMaps(ElectricalProperty.PF, circuitDto::getPf, circuitDto::setPf);
        addToMaps(ElectricalProperty.PHASE_ANGLE, circuitDto::getPhaseAngle, circuitDto::setPhaseAngle);
        addToMaps(ElectricalProperty.KW, circuitDto::getKw, circuitDto::setKw);
        addToMaps(ElectricalProperty.KW_DEMAND, circuitDto::getKwDemand, circuitDto::setKwDemand);
        addToMaps(ElectricalProperty.KW_DEMAND_MAX, circuitDto::getKwDemandMax, circuitDto::setKwDemandMax);
        addToMaps(ElectricalProperty.KW_MAX, circuitDto::getKwMax, circuitDto::setKwMax);
        addToMaps(ElectricalProperty.KWH, circuitDto::getKwh, circuitDto::setKwh);
        addToMaps(ElectricalProperty.KVA, circuitDto::getKva, circuitDto::setKva);
        addToMaps(ElectricalProperty.KVAR, circuitDto::getKvar, circuitDto::setKvar);
        addToMaps(ElectricalProperty.FREQUENCY, circuitDto::getFrequency, circuitDto::setFrequency);

        // getPhaseA() is evaluated once when each reference is created. These entries therefore
        // stay tied to the phase object present now, and replacing the phase object on the DTO
        // later leaves the mapper using the old one.
        if (circuitDto.getPhaseA() != null) {
            addToMaps(ElectricalProperty.AMPS_A, circuitDto.getPhaseA()::getAmps, circuitDto.getPhaseA()::setAmps);
            addToMaps(ElectricalProperty.LOAD_PERCENT_A, circuitDto.getPhaseA()::getLoadPercent, circuitDto.getPhaseA()::setLoadPercent);

            // Chooses which line-to-line key phase A's voltsLl answers to. For AC it becomes
            // VOLTS_CA, and phase C skips that key. For BA it gets no line-to-line key, because
            // phase B claims VOLTS_AB. Otherwise, including a null phase code, it is VOLTS_AB.
            // Without these exclusions, the later put for the same key would replace this one.
            if (Phase.AC == circuitPhase) {
                addToMaps(ElectricalProperty.VOLTS_CA, circuitDto.getPhaseA()::getVoltsLl, circuitDto.getPhaseA()::setVoltsLl);
            } else if (Phase.BA != circuitPhase) {
                addToMaps(ElectricalProperty.VOLTS_AB, circuitDto.getPhaseA()::getVoltsLl, circuitDto.getPhaseA()::setVoltsLl);
            }

            addToMaps(ElectricalProperty.VOLTS_AN, circuitDto.getPhaseA()::getVoltsLn, circuitDto.getPhaseA()::setVoltsLn);
            addToMaps(ElectricalProperty.PF_A, circuitDto.getPhaseA()::getPf, circuitDto.getPhaseA()::setPf);
            addToMaps(ElectricalProperty.PHASE_ANGLE_A, circuitDto.getPhaseA()::getPhaseAngle, circuitDto.getPhaseA()::setPhaseAngle);
            addToMaps(ElectricalProperty.KW_A, circuitDto.getPhaseA()::getKw, circuitDto.getPhaseA()::setKw);
            addToMaps(ElectricalProperty.KWH_A, circuitDto.getPhaseA()::getKwh, circuitDto.getPhaseA()::setKwh);
            addToMaps(ElectricalProperty.KVA_A, circuitDto.getPhaseA()::getKva, circuitDto.getPhaseA()::setKva);
            addToMaps(ElectricalProperty.KVAR_A, circuitDto.getPhaseA()::getKvar, circuitDto.getPhaseA()::setKvar);
            addToMaps(ElectricalProperty.FREQUENCY_A, circuitDto.getPhaseA()::getFrequency, circuitDto.getPhaseA()::setFrequency);
        }

        if (circuitDto.getPhaseB() != null) {
            addToMaps(ElectricalProperty.AMPS_B, circuitDto.getPhaseB()::getAmps, circuitDto.getPhaseB()::setAmps);
            addToMaps(ElectricalProperty.LOAD_PERCENT_B, circuitDto.getPhaseB()::getLoadPercent, circuitDto.getPhaseB()::setLoadPercent);

            // Traced: for BA, phase B's voltsLl becomes VOLTS_AB; for CB it gets nothing, because
            // phase C takes VOLTS_BC. For AB and every other code, phase B still registers
            // VOLTS_BC, since neither exception applies.
            if (Phase.BA == circuitPhase) {
                addToMaps(ElectricalProperty.VOLTS_AB, circuitDto.getPhaseB()::getVoltsLl, circuitDto.getPhaseB()::setVoltsLl);
            } else if (Phase.CB != circuitPhase) {
                addToMaps(ElectricalProperty.VOLTS_BC, circuitDto.getPhaseB()::getVoltsLl, circuitDto.getPhaseB()::setVoltsLl);
            }

            addToMaps(ElectricalProperty.VOLTS_BN, circuitDto.getPhaseB()::getVoltsLn, circuitDto.getPhaseB()::setVoltsLn);
            addToMaps(ElectricalProperty.PF_B, circuitDto.getPhaseB()::getPf, circuitDto.getPhaseB()::setPf);
            addToMaps(ElectricalProperty.PHASE_ANGLE_B, circuitDto.getPhaseB()::getPhaseAngle, circuitDto.getPhaseB()::setPhaseAngle);
            addToMaps(ElectricalProperty.KW_B, circuitDto.getPhaseB()::getKw, circuitDto.getPhaseB()::setKw);
            addToMaps(ElectricalProperty.KWH_B, circuitDto.getPhaseB()::getKwh, circuitDto.getPhaseB()::setKwh);
            addToMaps(ElectricalProperty.KVA_B, circuitDto.getPhaseB()::getKva, circuitDto.getPhaseB()::setKva);
            addToMaps(ElectricalProperty.KVAR_B, circuitDto.getPhaseB()::getKvar, circuitDto.getPhaseB()::setKvar);
            addToMaps(ElectricalProperty.FREQUENCY_B, circuitDto.getPhaseB()::getFrequency, circuitDto.getPhaseB()::setFrequency);
        }

        if (circuitDto.getPhaseC() != null) {
            addToMaps(ElectricalProperty.AMPS_C, circuitDto.getPhaseC()::getAmps, circuitDto.getPhaseC()::setAmps);
            addToMaps(ElectricalProperty.LOAD_PERCENT_C, circuitDto.getPhaseC()::getLoadPercent, circuitDto.getPhaseC()::setLoadPercent);

            // Traced: for CB, phase C's voltsLl becomes VOLTS_BC; for AC it gets nothing, because
            // phase A already took VOLTS_CA. Otherwise it is VOLTS_CA, which matches the default A
            // to AB, B to BC, C to CA pattern.
            if (Phase.CB == circuitPhase) {
                addToMaps(ElectricalProperty.VOLTS_BC, circuitDto.getPhaseC()::getVoltsLl, circuitDto.getPhaseC()::setVoltsLl);
            } else if (Phase.AC != circuitPhase) {
                addToMaps(ElectricalProperty.VOLTS_CA, circuitDto.getPhaseC()::getVoltsLl, circuitDto.getPhaseC()::setVoltsLl);
            }

            addToMaps(ElectricalProperty.VOLTS_CN, circuitDto.getPhaseC()::getVoltsLn, circuitDto.getPhaseC()::setVoltsLn);
            addToMaps(ElectricalProperty.PF_C, circuitDto.getPhaseC()::getPf, circuitDto.getPhaseC()::setPf);
            addToMaps(ElectricalProperty.PHASE_ANGLE_C, circuitDto.getPhaseC()::getPhaseAngle, circuitDto.getPhaseC()::setPhaseAngle);
            addToMaps(ElectricalProperty.KW_C, circuitDto.getPhaseC()::getKw, circuitDto.getPhaseC()::setKw);
            addToMaps(ElectricalProperty.KWH_C, circuitDto.getPhaseC()::getKwh, circuitDto.getPhaseC()::setKwh);
            addToMaps(ElectricalProperty.KVA_C, circuitDto.getPhaseC()::getKva, circuitDto.getPhaseC()::setKva);
            addToMaps(ElectricalProperty.KVAR_C, circuitDto.getPhaseC()::getKvar, circuitDto.getPhaseC()::setKvar);
            addToMaps(ElectricalProperty.FREQUENCY_C, circuitDto.getPhaseC()::getFrequency, circuitDto.getPhaseC()::setFrequency);
        }
    }

    /**
     * Order follows HashMap iteration, not registration order, so callers should not rely on it.
     * Each getter is called twice, once for the null check and once to add the point. Unset fields
     * are skipped, and a circuit with nothing set yields an empty list rather than null.
     */
    public List<PointDto> getCircuitPoints() {
        List<PointDto> pointDtos = new ArrayList<>();
        if (!getters.isEmpty()) {
            for (MapGetter mapGetter : getters.values()) {
                if (mapGetter.get() != null) {
                    pointDtos.add(mapGetter.get());
                }
            }
        }
        return pointDtos;
    }

    /**
     * Returns the internal map itself, not a copy, so changes a caller makes to it change which
     * getters this mapper uses.
     */
    public Map<ElectricalProperty, MapGetter> getGetters() {
        return getters;
    }

    /**
     * A key with no registered setter is ignored without error. For example, AMPS_B is ignored
     * when the circuit had no phase B at construction.
     */
    public void set(ElectricalProperty electricalProperty, PointDto pointDto) {
        MapSetter mapSetter = setters.get(electricalProperty);
        if (mapSetter != null) {
            mapSetter.set(pointDto);
        }
    }

    /**
     * Returns null in three cases: the key was never registered, the mapped field is unset, or the
     * stored point is tagged with a different property. For example, a request for VOLTS_AB
     * returns null if the point found there carries VOLTS_CA. A point with no property tag is
     * returned as is.
     */
    public PointDto get(ElectricalProperty electricalProperty) {
        MapGetter mapGetter = getters.get(electricalProperty);
        if (mapGetter != null) {
            PointDto pointDto = mapGetter.get();
            if (pointDto != null && (pointDto.getElectricalProperty() == null || pointDto.getElectricalProperty() == electricalProperty)) {
                return pointDto;
            }
        }
        return null;
    }

    /**
     * Putting a key that is already present replaces both the earlier getter and the earlier
     * setter.
     */
    private void addToMaps(ElectricalProperty electricalProperty, MapGetter getter, MapSetter setter) {
        getters.put(electricalProperty, getter);
        setters.put(electricalProperty, setter);
    }

    /**
     * Package-private, because set is the only way outside callers reach the setters.
     */
    interface MapSetter {
        void set(PointDto pointDto);
    }

    /**
     * Public because getGetters hands these out to callers.
     */
    public interface MapGetter {
        PointDto get();
    }
}
