package com.fendenex.common.util;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetAddress.MacAddressType;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class NetworkUtils {

	private static final Pattern IPV4_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/** Six hexadecimal octets, written with ':' or '-' between them or with no separator. */
	private static final Pattern ETHERNET_MAC_PATTERN = Pattern
			.compile("^([0-9a-fA-F]{2}([:-]?)){5}[0-9a-fA-F]{2}$");

	/** The highest MS/TP station address; 255 is the broadcast address. */
	private static final int MSTP_MAX_ADDRESS = 254;

	/**
	 * True for a dotted IPv4 address such as 192.0.2.10.
	 */
	public static boolean ipAddressIsValid(String ipAddress) {
		return ipAddress != null && IPV4_PATTERN.matcher(ipAddress.trim()).matches();
	}

	/**
	 * Checks an address in the form its BACnet MAC type uses: six hex octets for Ethernet, a
	 * decimal station number 0-254 for MS/TP, and a dotted IPv4 address for IP.
	 */
	public static boolean isValidAddress(MacAddressType type, String address) {
		if (type == null || address == null) {
			return false;
		}
		// Trimmed, so surrounding spaces fail none of the checks below.
		String value = address.trim();
		switch (type) {
		case ETHERNET:
			return ETHERNET_MAC_PATTERN.matcher(value).matches();
		case MSTP:
			try {
				// Plain decimal only; hex such as 0x10 does not parse and is rejected.
				int station = Integer.parseInt(value);
				return station >= 0 && station <= MSTP_MAX_ADDRESS;
			} catch (NumberFormatException e) {
				return false;
			}
		case IP:
			return ipAddressIsValid(value);
		default:
			return false;
		}
	}

	/**
	 * A BACnet device is reached through a router when its network config names a MAC type
	 * (the code of an Ethernet or MS/TP address) instead of a plain IP address; its address field
	 * then holds that MAC address.
	 */
	public static boolean hasBacnetRouting(NetworkConfigDto networkConfig) {
		if (networkConfig == null || networkConfig.getNetworkProtocol() != NetworkProtocol.BACNET
				|| StringUtils.isNullOrBlank(networkConfig.getMacAddress())) {
			return false;
		}
		try {
			// A macAddress that is not a decimal integer means no routing rather than an error.
			MacAddressType type = MacAddressType.getType(Integer.parseInt(networkConfig.getMacAddress().trim()));
			return type == MacAddressType.ETHERNET || type == MacAddressType.MSTP;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True for an absolute http or https URL with a host.
	 */
	public static boolean isValidURL(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url.trim());
			String scheme = uri.getScheme();
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
