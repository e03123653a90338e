/*
 * Checks signing in, reading system status and signing out on a fresh client, refusal of a wrong
 * password, and that the shared client is already signed in as admin. System status answers 200
 * with or without a session. Without one, currentUser is null.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Sign-in, system status and sign-out through the web app with the station's admin user. */
class AuthenticationIT {

	@Test
	void signInReadSystemStatusSignOut() {
		EvoTestClient client = new EvoTestClient();
		// A successful sign-in answers 204 with no body.
		assertEquals(204, client.signIn(EvoTestClient.adminUser(), EvoTestClient.adminPassword()).statusCode());

		HttpResponse<String> status = client.get("/v1/system-status");
		assertEquals(200, status.statusCode(), status.body());
		assertEquals(EvoTestClient.adminUser(), EvoTestClient.json(status).path("currentUser").path("userName").asText());
		assertTrue(EvoTestClient.json(status).hasNonNull("systemState"), status.body());

		assertEquals(204, client.signOut().statusCode());
		HttpResponse<String> after = client.get("/v1/system-status");
		assertEquals(200, after.statusCode(), after.body());
		// After signing out, the status is still readable, but there is no current user.
		assertTrue(EvoTestClient.json(after).path("currentUser").isNull(), after.body());
	}

	@Test
	void wrongPasswordIsRefused() {
		EvoTestClient client = new EvoTestClient();
		// A wrong password answers 401, and the client stays signed out.
		assertEquals(401, client.signIn(EvoTestClient.adminUser(), EvoTestClient.adminPassword() + "-wrong").statusCode());
		assertTrue(EvoTestClient.json(client.get("/v1/system-status")).path("currentUser").isNull());
	}

	@Test
	void sharedClientIsSignedIn() {
		HttpResponse<String> user = EvoTestClient.shared().get("/v1/authentication");
		assertEquals(200, user.statusCode(), user.body());
		assertEquals(EvoTestClient.adminUser(), EvoTestClient.json(user).path("userName").asText());
	}
}
