/*
 * Each public method sends one GET through getDiscovery. getDiscovery builds a fresh HTTP client
 * per call, with connect and socket timeouts taken from the device's network config, and maps the
 * JSON body onto a new DeviceDto. A non-200 status, a missing or blank body, or an I/O failure
 * ends in an EvoIOException.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Asks a hardware device, over its web interface at the device's IP address, what it found out
 * about itself through one protocol. The device answers GET /discovery/{snmp|modbus|bacnet} with
 * the discovered values as a device (JSON). The web interface's port is the setting
 * "environet.hardware.httpPort" (default 80).
 */
public class HardwareHttpDao {

    public static final String HTTP_PORT_PROPERTY = "environet.hardware.httpPort";

    /**
     * One mapper is shared by all calls. Ignoring unknown properties lets the device's JSON carry
     * fields that DeviceDto lacks without failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Only its network config is read, and only when a discovery method runs. A device without one
     * therefore fails at that point, not at construction.
     */
    private final DeviceDto deviceDto;

    public HardwareHttpDao(DeviceDto deviceDto) {
        this.deviceDto = deviceDto;
    }

    public DeviceDto getHardwareValuesDiscoverySnmpOnly() {
        return getDiscovery("snmp");
    }

    public DeviceDto getHardwareValuesDiscoveryModbusOnly() {
        return getDiscovery("modbus");
    }

    public DeviceDto getHardwareValuesDiscoveryBacnetOnly() {
        return getDiscovery("bacnet");
    }

    private DeviceDto getDiscovery(String protocol) {
        // Integer.getInteger reads a JVM system property. When that property is unset or not a
        // number, the port is 80 and the URL ends in ":80/discovery/snmp".
        String url = "http://" + deviceDto.getNetworkConfig().getIpAddress() + ":"
                + Integer.getInteger(HTTP_PORT_PROPERTY, 80) + "/discovery/" + protocol;
        // RequestConfig timeouts are in milliseconds, so with no response timeout set, both
        // connecting and reading wait up to 10000 ms.
        int timeout = deviceDto.getNetworkConfig().getResponseTimeout() != null
                ? deviceDto.getNetworkConfig().getResponseTimeout().intValue() : 10000;
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout).setSocketTimeout(timeout).build();

        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
             CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            // A missing entity becomes null, so the next check treats it like a blank body.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || body == null || body.isBlank()) {
                // EvoIOException must be unchecked, since the method declares no throws. It is
                // therefore not caught by the IOException catch below and leaves unchanged.
                throw new EvoIOException("Hardware discovery failed at " + url + ": " + response.getStatusLine(), null);
            }
            // Jackson reports malformed JSON as an IOException, so a bad body also ends in the
            // catch.
            return MAPPER.readValue(body, DeviceDto.class);
        } catch (IOException e) {
            // Refused connections and timeouts arrive here and are wrapped with the URL, keeping
            // the cause.
            throw new EvoIOException("Hardware discovery failed at " + url, e);
        }
    }
}
