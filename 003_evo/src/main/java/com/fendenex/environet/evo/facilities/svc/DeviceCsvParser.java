/*
 * Converts device DTOs to CSV rows and back, including nested network, SNMP, Modbus and BACnet
 * settings. convertToCsv flattens each device into one row in HEADERS order, using null-safe
 * lookups for every nested object. parseCsv binds the caller's group path map into a callback for
 * the inherited parser, which fills one field per header and cell. On import, the
 * getNetworkConfig, getSnmpConfig and getBacnetConfig helpers create nested config objects lazily,
 * so any column order works and a row with no network cells leaves the network config null.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * CSV export and import of devices with their network settings. SNMP v3 passwords are exported
 * hidden, and a hidden value on import leaves the password unchanged. KPIs are given by point
 * name and groups by group path.
 */
@Service
public class DeviceCsvParser extends CommonCsvParser<DeviceDto> {

    /**
     * Header names double as import keys and are matched ignoring case.
     */
    private static final String NAME = "Name";
    private static final String SITE = "Site";
    private static final String LOCATION_DETAIL = "Location Detail";
    private static final String DESCRIPTION = "Description";
    private static final String MODEL_NUMBER = "Model Number";
    private static final String SERIAL_NUMBER = "Serial Number";
    private static final String CONTACT_NAME = "Contact Name";
    private static final String ENABLED = "Enabled";
    private static final String DEVICE_TEMPLATE = "Device Template";
    private static final String APPLY_TEMPLATE = "Apply Template";
    private static final String NETWORK_PROTOCOL = "Network Protocol";
    private static final String IP_ADDRESS = "IP Address";
    private static final String PORT = "Port";
    private static final String POLL_ENABLED = "Poll Enabled";
    private static final String POLL_FREQUENCY = "Poll Frequency";
    private static final String RETRY_COUNT = "Retry Count";
    private static final String RESPONSE_TIMEOUT = "Response Timeout";
    private static final String SNMP_VERSION = "SNMP Version";
    private static final String COMMUNITY_STRING = "Community String";
    private static final String V3_USER_NAME = "V3 User Name";
    private static final String V3_AUTH_PROTOCOL = "V3 Auth Protocol";
    private static final String V3_AUTH_PASSWORD = "V3 Auth Password";
    private static final String V3_PRIVACY_PROTOCOL = "V3 Privacy Protocol";
    private static final String V3_PRIVACY_PASSWORD = "V3 Privacy Password";
    private static final String MODBUS_DEVICE_ADDRESS = "Modbus Device Address";
    private static final String BACNET_NETWORK_NUMBER = "BACnet Network Number";
    private static final String BACNET_OBJECT_ID = "BACnet Object Id";
    private static final String KPI1 = "KPI 1";
    private static final String KPI2 = "KPI 2";
    private static final String KPI3 = "KPI 3";
    private static final String GROUPS = "Groups";

    /**
     * Export column order; convertToCsv adds the row values in this order.
     */
    private static final String[] HEADERS = {NAME, SITE, LOCATION_DETAIL, DESCRIPTION, MODEL_NUMBER, SERIAL_NUMBER,
            CONTACT_NAME, ENABLED, DEVICE_TEMPLATE, APPLY_TEMPLATE, NETWORK_PROTOCOL, IP_ADDRESS, PORT, POLL_ENABLED,
            POLL_FREQUENCY, RETRY_COUNT, RESPONSE_TIMEOUT, SNMP_VERSION, COMMUNITY_STRING, V3_USER_NAME, V3_AUTH_PROTOCOL,
            V3_AUTH_PASSWORD, V3_PRIVACY_PROTOCOL, V3_PRIVACY_PASSWORD, MODBUS_DEVICE_ADDRESS, BACNET_NETWORK_NUMBER,
            BACNET_OBJECT_ID, KPI1, KPI2, KPI3, GROUPS};

    /**
     * @param deviceGroupPathMap device id to the paths of its groups
     * @param applyTemplate      the value written to the Apply Template column, so that a
     *                           re-import applies (or not) the rows' templates
     */
    public String convertToCsv(List<DeviceDto> deviceDtoList, Map<String, List<String>> deviceGroupPathMap, boolean applyTemplate) throws IOException {
        // The header row goes first, so even a null device list produces a one-line CSV.
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(HEADERS);
        if (deviceDtoList != null) {
            for (DeviceDto deviceDto : deviceDtoList) {
                NetworkConfigDto network = deviceDto.getNetworkConfig();
                // The sub-configs are resolved once per device so that every SNMP, Modbus and
                // BACnet cell below can test a local for null instead of walking the chain again.
                SnmpNetworkConfigDto snmp = network != null ? network.getSnmpConfig() : null;
                ModbusNetworkConfigDto modbus = network != null ? network.getModbusConfig() : null;
                BacnetNetworkConfigDto bacnet = network != null ? network.getBacnetConfig() : null;
                List<String> row = new ArrayList<>();
                row.add(deviceDto.getName());
                // Only the location name is exported; on import the Site column rebuilds a
                // LocationDto that carries just that name.
                row.add(deviceDto.getLocation() != null ? deviceDto.getLocation().getName() : "");
                row.add(getCsvValue(deviceDto.getLocationDetail()));
                row.add(getCsvValue(deviceDto.getDescription()));
                row.add(getCsvValue(deviceDto.getModelNumber()));
                row.add(getCsvValue(deviceDto.getSerialNumber()));
                row.add(deviceDto.getContact() != null ? getCsvValue(deviceDto.getContact().getName()) : "");
                row.add(getCsvValue(deviceDto.getEnabled()));
                row.add(deviceDto.getDeviceTemplate() != null ? getCsvValue(deviceDto.getDeviceTemplate().getName()) : "");
                // This column takes the method argument, not any value from the DTO, so every row
                // in one export carries the same true or false.
                row.add(String.valueOf(applyTemplate));
                row.add(network != null ? getCsvValue(network.getNetworkProtocol()) : "");
                row.add(network != null ? getCsvValue(network.getIpAddress()) : "");
                row.add(network != null ? getCsvValue(network.getPort()) : "");
                row.add(network != null ? getCsvValue(network.getPollEnabled()) : "");
                row.add(network != null ? getCsvValue(network.getPollFrequency()) : "");
                row.add(network != null ? getCsvValue(network.getRetryCount()) : "");
                row.add(network != null ? getCsvValue(network.getResponseTimeout()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getVersion()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getCommunityString()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getV3UserName()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getV3AuthProtocol()) : "");
                // The password text is never written: a set password exports as HIDDEN_FIELD and
                // an unset one as an empty cell, which keeps the two cases distinguishable on
                // re-import.
                row.add(snmp != null && snmp.isV3AuthPasswordSet() ? HIDDEN_FIELD : "");
                row.add(snmp != null ? getCsvValue(snmp.getV3PrivacyProtocol()) : "");
                row.add(snmp != null && snmp.isV3PrivacyPasswordSet() ? HIDDEN_FIELD : "");
                row.add(modbus != null ? getCsvValue(modbus.getDeviceAddress()) : "");
                row.add(bacnet != null ? getCsvValue(bacnet.getNetworkNumber()) : "");
                row.add(bacnet != null ? getCsvValue(bacnet.getObjectId()) : "");
                row.add(deviceDto.getKpi1() != null ? getCsvValue(deviceDto.getKpi1().getName()) : "");
                row.add(deviceDto.getKpi2() != null ? getCsvValue(deviceDto.getKpi2().getName()) : "");
                row.add(deviceDto.getKpi3() != null ? getCsvValue(deviceDto.getKpi3().getName()) : "");
                // Group paths are looked up by device id and joined with semicolons, so
                // ["Floor1/RowA", "Critical"] becomes "Floor1/RowA;Critical". A device with no map
                // entry, or a null map, gets an empty cell.
                List<String> groupPaths = deviceGroupPathMap != null ? deviceGroupPathMap.get(deviceDto.getId()) : null;
                row.add(groupPaths != null ? String.join(";", groupPaths) : "");
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    /**
     * Name and Site are required columns.
     */
    public CsvParseResult<DeviceDto> parseCsv(String csv, Map<String, String> groupPathMap) throws IOException {
        // The lambda captures groupPathMap so that the three-argument callback the base parser
        // expects can still reach it when resolving the Groups column.
        return parseCsv(DeviceDto.class, csv, new String[]{NAME, SITE},
                (DeviceDto dto, String fieldName, String fieldValue) -> setDtoField(dto, fieldName, fieldValue, groupPathMap));
    }

    /**
     * Name and Site are handled before the blank check, so a blank Site still gets a LocationDto
     * whose name is the blank value. Every other column is skipped when blank, and unknown columns
     * fall through and are ignored.
     */
    private void setDtoField(DeviceDto deviceDto, String fieldName, String fieldValue, Map<String, String> groupPathMap) {
        if (fieldName.equalsIgnoreCase(NAME)) {
            deviceDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SITE)) {
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            deviceDto.setLocation(locationDto);
        } else if (StringUtils.isNullOrBlank(fieldValue)) {
            // empty cells leave the field unset
            return;
        } else if (fieldName.equalsIgnoreCase(LOCATION_DETAIL)) {
            deviceDto.setLocationDetail(fieldValue);
        } else if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
            deviceDto.setDescription(fieldValue);
        } else if (fieldName.equalsIgnoreCase(MODEL_NUMBER)) {
            deviceDto.setModelNumber(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SERIAL_NUMBER)) {
            deviceDto.setSerialNumber(fieldValue);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            ContactDto contactDto = new ContactDto();
            contactDto.setName(fieldValue);
            deviceDto.setContact(contactDto);
        } else if (fieldName.equalsIgnoreCase(ENABLED)) {
            deviceDto.setEnabled(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(DEVICE_TEMPLATE)) {
            DeviceTemplateDto deviceTemplateDto = new DeviceTemplateDto();
            deviceTemplateDto.setName(fieldValue);
            deviceDto.setDeviceTemplate(deviceTemplateDto);
        } else if (fieldName.equalsIgnoreCase(APPLY_TEMPLATE)) {
            deviceDto.setApplyTemplate(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(NETWORK_PROTOCOL)) {
            // An unrecognised protocol is reported with the offending value itself, while the SNMP
            // enum columns below report the column name instead.
            NetworkProtocol networkProtocol = NetworkProtocol.lookup(fieldValue);
            if (networkProtocol == null) {
                throw new CsvParseException(MessageKeys.DEVICE_INVALID_NETWORK_PROTOCOL, fieldValue);
            }
            getNetworkConfig(deviceDto).setNetworkProtocol(networkProtocol);
        } else if (fieldName.equalsIgnoreCase(IP_ADDRESS)) {
            getNetworkConfig(deviceDto).setIpAddress(fieldValue);
        } else if (fieldName.equalsIgnoreCase(PORT)) {
            // Numeric cells are parsed directly: a value such as "80a" makes parseInt throw
            // NumberFormatException, not CsvParseException. Poll Frequency and Response Timeout
            // use Long.parseLong for their wider range.
            getNetworkConfig(deviceDto).setPort(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(POLL_ENABLED)) {
            getNetworkConfig(deviceDto).setPollEnabled(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(POLL_FREQUENCY)) {
            getNetworkConfig(deviceDto).setPollFrequency(Long.parseLong(fieldValue));
        } else if (fieldName.equalsIgnoreCase(RETRY_COUNT)) {
            getNetworkConfig(deviceDto).setRetryCount(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(RESPONSE_TIMEOUT)) {
            getNetworkConfig(deviceDto).setResponseTimeout(Long.parseLong(fieldValue));
        } else if (fieldName.equalsIgnoreCase(SNMP_VERSION)) {
            // enumLookup returning null for text that names no SnmpVersion constant is turned into
            // a parse error for this column.
            SnmpVersion version = CommonUtils.enumLookup(fieldValue, SnmpVersion.class);
            if (version == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
            }
            getSnmpConfig(deviceDto).setVersion(version);
        } else if (fieldName.equalsIgnoreCase(COMMUNITY_STRING)) {
            getSnmpConfig(deviceDto).setCommunityString(fieldValue);
        } else if (fieldName.equalsIgnoreCase(V3_USER_NAME)) {
            getSnmpConfig(deviceDto).setV3UserName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(V3_AUTH_PROTOCOL)) {
            SnmpV3Authentication authentication = CommonUtils.enumLookup(fieldValue, SnmpV3Authentication.class);
            if (authentication == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
            }
            getSnmpConfig(deviceDto).setV3AuthProtocol(authentication);
        } else if (fieldName.equalsIgnoreCase(V3_AUTH_PASSWORD)) {
            // When isIgnoredPassword accepts the cell, the password stays unset on the DTO, so a
            // round-tripped HIDDEN_FIELD value does not overwrite the stored password.
            if (!isIgnoredPassword(fieldValue)) {
                getSnmpConfig(deviceDto).setV3AuthPassword(fieldValue);
            }
        } else if (fieldName.equalsIgnoreCase(V3_PRIVACY_PROTOCOL)) {
            SnmpV3Privacy privacy = CommonUtils.enumLookup(fieldValue, SnmpV3Privacy.class);
            if (privacy == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
            }
            getSnmpConfig(deviceDto).setV3PrivacyProtocol(privacy);
        } else if (fieldName.equalsIgnoreCase(V3_PRIVACY_PASSWORD)) {
            if (!isIgnoredPassword(fieldValue)) {
                getSnmpConfig(deviceDto).setV3PrivacyPassword(fieldValue);
            }
        } else if (fieldName.equalsIgnoreCase(MODBUS_DEVICE_ADDRESS)) {
            // The Modbus config is created inline the same way the helper methods create the
            // others, so one DTO is reused if more Modbus columns are added.
            NetworkConfigDto networkConfigDto = getNetworkConfig(deviceDto);
            if (networkConfigDto.getModbusConfig() == null) {
                networkConfigDto.setModbusConfig(new ModbusNetworkConfigDto());
            }
            networkConfigDto.getModbusConfig().setDeviceAddress(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(BACNET_NETWORK_NUMBER)) {
            getBacnetConfig(deviceDto).setNetworkNumber(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(BACNET_OBJECT_ID)) {
            getBacnetConfig(deviceDto).setObjectId(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(KPI1)) {
            // Each KPI becomes a PointDto carrying only the point name; the three KPI columns are
            // independent, and a blank one leaves that KPI null.
            deviceDto.setKpi1(namedPoint(fieldValue));
        } else if (fieldName.equalsIgnoreCase(KPI2)) {
            deviceDto.setKpi2(namedPoint(fieldValue));
        } else if (fieldName.equalsIgnoreCase(KPI3)) {
            deviceDto.setKpi3(namedPoint(fieldValue));
        } else if (fieldName.equalsIgnoreCase(GROUPS)) {
            // parseGroups receives the semicolon-joined paths together with the caller's path map,
            // and its result becomes the device's group id list.
            deviceDto.setGroupIds(parseGroups(fieldValue, groupPathMap));
        }
    }

    /**
     * Accepts only the words true and false in any letter case; "yes", "1" or "T" throw
     * CsvParseException naming the column, not the value.
     */
    private Boolean parseBoolean(String value, String fieldName) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
    }

    /**
     * Builds a point reference holding just a name, which is all the KPI columns carry.
     */
    private PointDto namedPoint(String name) {
        PointDto pointDto = new PointDto();
        pointDto.setName(name);
        return pointDto;
    }

    /**
     * Creates the network config on first use and returns that same instance afterwards, so cells
     * read in any column order fill one shared object.
     */
    private NetworkConfigDto getNetworkConfig(DeviceDto deviceDto) {
        if (deviceDto.getNetworkConfig() == null) {
            deviceDto.setNetworkConfig(new NetworkConfigDto());
        }
        return deviceDto.getNetworkConfig();
    }

    /**
     * Goes through getNetworkConfig first, so an SNMP cell also creates the parent network config
     * when it is missing.
     */
    private SnmpNetworkConfigDto getSnmpConfig(DeviceDto deviceDto) {
        NetworkConfigDto networkConfigDto = getNetworkConfig(deviceDto);
        if (networkConfigDto.getSnmpConfig() == null) {
            networkConfigDto.setSnmpConfig(new SnmpNetworkConfigDto());
        }
        return networkConfigDto.getSnmpConfig();
    }

    /**
     * Same lazy creation as getSnmpConfig, used by both BACnet columns so that they write into one
     * shared BacnetNetworkConfigDto.
     */
    private BacnetNetworkConfigDto getBacnetConfig(DeviceDto deviceDto) {
        NetworkConfigDto networkConfigDto = getNetworkConfig(deviceDto);
        if (networkConfigDto.getBacnetConfig() == null) {
            networkConfigDto.setBacnetConfig(new BacnetNetworkConfigDto());
        }
        return networkConfigDto.getBacnetConfig();
    }
}
