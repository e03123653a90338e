package com.fendenex.environet.evo.facilities.data;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for devices.
 */
@Repository
public class HibernateDeviceDao extends HibernateDao<DeviceEntity> {

    /**
     * Returns null when the location holds no device of that name.
     */
    public DeviceEntity findByNameAndLocation(String name, String locationId, EntityManager em) {
        List<DeviceEntity> devices = em.createQuery(
                        "SELECT d FROM DeviceEntity d WHERE d.name = :name AND d.location.id = :locationId", DeviceEntity.class)
                .setParameter("name", name)
                .setParameter("locationId", locationId)
                .getResultList();
        // Only a found device is initialized. The list finders in this class return devices
        // without calling initialize.
        DeviceEntity device = devices.isEmpty() ? null : devices.get(0);
        if (device != null) {
            initialize(device);
        }
        return device;
    }

    public List<DeviceEntity> findByLocation(String locationId, EntityManager em) {
        return em.createQuery("SELECT d FROM DeviceEntity d WHERE d.location.id = :locationId", DeviceEntity.class)
                .setParameter("locationId", locationId)
                .getResultList();
    }

    /**
     * Devices that feed a circuit of the given rack.
     */
    public List<DeviceEntity> findByRack(String rackId, EntityManager em) {
        // DISTINCT is needed because a device feeding several circuits of the rack would otherwise
        // appear once per circuit.
        return em.createQuery("SELECT DISTINCT c.device FROM CircuitEntity c WHERE c.rack.id = :rackId", DeviceEntity.class)
                .setParameter("rackId", rackId)
                .getResultList();
    }

    /**
     * The Modbus devices behind one IP address, which share their polling settings.
     */
    public List<DeviceEntity> findByModbusIp(String ipAddress, EntityManager em) {
        // The address is compared as a stored string, so the same address written another way does
        // not match.
        return em.createQuery("SELECT d FROM DeviceEntity d WHERE d.networkConfig.networkProtocol = :protocol " +
                        "AND d.networkConfig.ipAddress = :ipAddress", DeviceEntity.class)
                .setParameter("protocol", NetworkProtocol.MODBUS)
                .setParameter("ipAddress", ipAddress)
                .getResultList();
    }

    /**
     * The BACnet devices with the given object id, which are one physical device.
     */
    public List<DeviceEntity> findByBacnetObjectId(Integer objectId, EntityManager em) {
        return em.createQuery("SELECT d FROM DeviceEntity d WHERE d.networkConfig.networkProtocol = :protocol " +
                        "AND d.networkConfig.bacnetConfig.objectId = :objectId", DeviceEntity.class)
                .setParameter("protocol", NetworkProtocol.BACNET)
                .setParameter("objectId", objectId)
                .getResultList();
    }

    /**
     * Devices whose SNMP trap alarm class is being removed get the default class instead.
     */
    public void resetTrapAlarmClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        // Devices are changed one at a time through the persistence context, unlike the bulk
        // UPDATEs in setMetadataByPointId.
        List<DeviceEntity> devices = em.createQuery(
                        "SELECT d FROM DeviceEntity d WHERE d.networkConfig.snmpConfig.trapAlarmClass = :alarmClass", DeviceEntity.class)
                .setParameter("alarmClass", alarmClass)
                .getResultList();
        for (DeviceEntity device : devices) {
            device.getNetworkConfig().getSnmpConfig().setTrapAlarmClass(defaultAlarmClass);
            em.merge(device);
        }
    }

    /**
     * Metadata fields (description, model number, serial number) that show the point with the
     * given id through a "{point id}" placeholder keep the point's last value as plain text, for
     * the point is going away.
     */
    public void setMetadataByPointId(String pointId, String pointValue, EntityManager em) {
        // Only a field whose whole value is the placeholder is replaced; text that merely contains
        // it stays as it is. For example, point id p1 gives "{p1}".
        String placeholder = "{" + pointId + "}";
        // A point with no value leaves an empty string in the field, not null.
        String value = pointValue == null ? "" : pointValue;
        // These names are pasted into the JPQL, so the array must hold only DeviceEntity property
        // names.
        for (String field : new String[]{"description", "modelNumber", "serialNumber"}) {
            // A bulk UPDATE bypasses the persistence context, so devices already loaded in em keep
            // the old text.
            em.createQuery("UPDATE DeviceEntity d SET d." + field + " = :value WHERE d." + field + " = :placeholder")
                    .setParameter("value", value)
                    .setParameter("placeholder", placeholder)
                    .executeUpdate();
        }
    }

    /**
     * Enabled devices with a network protocol, which are the ones that use up licences.
     */
    public long getEnabledNetworkedDeviceCount(EntityManager em) {
        Long count = em.createQuery("SELECT count(d) FROM DeviceEntity d WHERE d.enabled = true " +
                        "AND d.networkConfig IS NOT NULL AND d.networkConfig.networkProtocol IS NOT NULL", Long.class)
                .getSingleResult();
        // The null check only guards the unboxing; a count returns zero when nothing matches.
        return count == null ? 0 : count;
    }

    @Override
    protected Class getType() {
        return DeviceEntity.class;
    }
}
