/*
 * One station, started in a temporary home through StationRequests, serves every test in the
 * class; each test sends requests with a method, path and optional body and reads the replies as
 * DTOs. Before the tests an LDAP authentication scheme is added to the station's authentication
 * service. Because the station is shared, the counts one test asserts assume no other test in the
 * class adds to the same collection. Refused requests are checked through the returned status and
 * payload instead of being read as DTOs.
 */
package com.fendenex.environet.niagara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetAddress;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterTableDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.BLdapAuthenticationScheme;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Station side: LDAP config and user prototypes, BACnet config, station admin, users. */
class AdminAndUserResourcesTest {

	/**
	 * Static, so one temporary directory serves as the station home for the whole class.
	 */
	@TempDir
	static Path home;

	private static StationRequests station;

	@BeforeAll
	static void startStation() throws Exception {
		station = new StationRequests(home);
		BAuthenticationService authn = (BAuthenticationService) station.launcher.getStation().getComponentSpace().findBySlotPath("/Services/AuthenticationService");
		authn.getAuthenticationSchemes().add("LdapScheme", new BLdapAuthenticationScheme());
	}

	@AfterAll
	static void stopStation() {
		// Null when the constructor threw, in which case there is nothing to stop.
		if (station != null) {
			station.stop();
		}
	}

	@Test
	void ldapConfigurationIsWrittenAndReadBack() throws Exception {
		LdapConfigurationDto update = new LdapConfigurationDto();
		update.setConnectionUrl("ldap://127.0.0.1:10389");
		// The write's reply is read as the DTO; the GET below checks that the value was kept.
		station.read(station.send("PUT", "/ldap-config", null, update), LdapConfigurationDto.class);

		LdapConfigurationDto read = station.read(station.send("GET", "/ldap-config"), LdapConfigurationDto.class);
		assertEquals("ldap://127.0.0.1:10389", read.getConnectionUrl());
	}

	@Test
	void ldapUserPrototypesAreCreatedListedAndDeleted() throws Exception {
		for (String name : new String[] {"operators", "engineers"}) {
			LdapUserPrototypeDto prototype = new LdapUserPrototypeDto();
			prototype.setPrototypeName(name);
			prototype.setUserPermission(UserPermission.READ_WRITE);
			station.read(station.send("POST", "/ldap-user-prototypes", null, prototype), LdapUserPrototypeDto.class);
		}
		station.send("DELETE", "/ldap-user-prototypes/operators");

		// A list reply is read as a QueryResult whose entries are parsed as the second class
		// given.
		QueryResult<?> prototypes = station.read(station.send("GET", "/ldap-user-prototypes"), QueryResult.class, LdapUserPrototypeDto.class);
		// the station's default prototype and the one left
		assertEquals(2, prototypes.getTotalCount());
		assertEquals("engineers", station.read(station.send("GET", "/ldap-user-prototypes/engineers"), LdapUserPrototypeDto.class).getPrototypeName());

		NiagaraResponseDto nameless = station.send("POST", "/ldap-user-prototypes", null, new LdapUserPrototypeDto());
		// A prototype with no name is refused with 409 and a message rather than created.
		assertEquals(409, nameless.getStatus());
		assertEquals("Ldap user prototype missing prototype name.", nameless.getPayload());
	}

	@Test
	void bacnetRoutesAreAddedAndRemoved() throws Exception {
		for (int dnet : new int[] {5, 6}) {
			BacnetRouterEntryDto entry = new BacnetRouterEntryDto();
			entry.setDnet(dnet);
			BacnetAddress address = new BacnetAddress();
			address.setNetworkNumber(0);
			address.setAddressType(BacnetAddress.MacAddressType.IP);
			// Both routes, for networks 5 and 6, go through the same IP router address; a route is
			// later deleted by its dnet in the path.
			address.setMacAddress("127.0.0.1:47808");
			entry.setRouterAddress(address);
			station.read(station.send("POST", "/bacnet-config/routing-table", null, entry), BacnetRouterEntryDto.class);
		}
		station.send("DELETE", "/bacnet-config/routing-table/5");

		BacnetRouterTableDto table = station.read(station.send("GET", "/bacnet-config/routing-table"), BacnetRouterTableDto.class);
		assertEquals(1, table.getEntries().size());
		assertEquals(6, table.getEntries().get(0).getDnet());
		assertEquals("127.0.0.1:47808", table.getEntries().get(0).getRouterAddress().getMacAddress());
	}

	@Test
	void trapSenderSettingsAreWrittenAndReadBack() throws Exception {
		// The current settings are read first so the PUT sends them back with only the IP address
		// and port changed.
		TrapSenderDto trapSender = station.read(station.send("GET", "/niagara-admin/trap-sender"), TrapSenderDto.class);
		trapSender.setIpAddress("127.0.0.1");
		trapSender.setPort(10162);
		station.read(station.send("PUT", "/niagara-admin/trap-sender", null, trapSender), TrapSenderDto.class);

		TrapSenderDto read = station.read(station.send("GET", "/niagara-admin/trap-sender"), TrapSenderDto.class);
		assertEquals("127.0.0.1", read.getIpAddress());
		assertEquals(10162, read.getPort());
	}

	@Test
	void usersAreCreatedAndFound() throws Exception {
		for (String name : new String[] {"alice", "bob"}) {
			UserDto user = new UserDto();
			user.setUserName(name);
			user.setPassword("Secret-123");
			user.setUserPermission(UserPermission.READ_WRITE);
			station.read(station.send("POST", "/users", null, user), UserDto.class);
		}

		QueryResult<?> users = station.read(station.send("GET", "/users"), QueryResult.class, UserDto.class);
		// Three: the two users created here plus one the station already has.
		assertEquals(3, users.getTotalCount());
		assertEquals("bob", station.read(station.send("GET", "/users/bob"), UserDto.class).getUserName());

		NiagaraResponseDto nameless = station.send("POST", "/users", null, new UserDto());
		// A user with no name is refused with 409 and a message.
		assertEquals(409, nameless.getStatus());
		assertEquals("User missing username.", nameless.getPayload());
	}
}
