/*
 * Calls HanwhaJsonApi directly against one simulator that is shared by all tests of the class,
 * started once before them and stopped after them. api builds an instance for the plain or the TLS
 * port, with or without certificate checks, logging in as admin with the given password. It then
 * works either through a session or through cross-authentication.
 */
package z9.drivers.video.hanwha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.drivers.video.hanwha.json.Camera;
import z9.drivers.video.hanwha.json.CameraStatus;

class HanwhaJsonApiTest {

	static TestBackEnd backEnd;

	@BeforeAll
	static void startSim() {
		backEnd = new TestBackEnd();
	}

	@AfterAll
	static void stopSim() {
		backEnd.stopSim();
	}

	static HanwhaJsonApi api(boolean https, boolean validateCert, String password, boolean crossAuthenticate) {
		int port = https ? backEnd.httpsPort : backEnd.port;
		HanwhaJsonApi api = new HanwhaJsonApi("localhost", port, https, "admin", password, crossAuthenticate);
		// bind gives the API its HTTP client, built for the same TLS setting and port.
		api.bind(HanwhaJsonApi.createHttpClient(https, validateCert, port));
		return api;
	}

	@Test
	void sessionGivesTimeDevicesAndTicketsUntilLogout() throws Exception {
		HanwhaJsonApi api = api(false, false, "testpass", false);
		api.loginSession();
		// The simulator's clock must be within 5 seconds of this machine's.
		assertTrue(Math.abs(api.getTime().reply.osTime - System.currentTimeMillis()) < 5000);
		List<Camera> cameras = api.getDevices();
		assertEquals(1, cameras.size());
		assertEquals(TestBackEnd.CAMERA_ID, cameras.get(0).id);
		assertEquals("Front Door", cameras.get(0).name);
		assertEquals(CameraStatus.ONLINE, cameras.get(0).status);
		assertTrue(backEnd.model.getTicketTokens().contains(api.getTicket()));
		String token = api.getSessionToken();
		api.logoutSession();
		assertFalse(backEnd.model.getSessionTokens().contains(token));
		// After logout, a call with the old token is refused.
		assertThrows(Exception.class, api::getDevices);
	}

	@Test
	void httpsWithTrustAllAndWithValidatedCertificate() throws Exception {
		for (boolean validateCert : new boolean[] { false, true }) {
			HanwhaJsonApi api = api(true, validateCert, "testpass", false);
			api.loginSession();
			assertEquals(1, api.getDevices().size());
		}
	}

	@Test
	void crossAuthenticationDigestOpensTheV1Calls() throws Exception {
		HanwhaJsonApi api = api(false, false, "testpass", true);
		// With cross-authentication on, calls throw IllegalStateException until crossAuthenticate
		// has been called.
		assertThrows(IllegalStateException.class, api::getTime);
		assertNotNull(api.crossAuthenticate("GET"));
		assertNotNull(api.getTime().reply.osTime);
		assertEquals("Front Door", api.getCamerasEx().get(0).name);
	}

	@Test
	void liveJpeg() throws Exception {
		HanwhaJsonApi api = api(false, false, "testpass", false);
		api.loginSession();
		// The camera id is passed through fromHanwhaId first. A JPEG starts with the
		// start-of-image marker 0xff 0xd8.
		byte[] jpeg = api.mediaJpeg_Live(HanwhaDriver.fromHanwhaId(TestBackEnd.CAMERA_ID));
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		assertThrows(Exception.class, () -> api.mediaJpeg_Live("unknown"));
	}

	@Test
	void wrongPasswordOrNoSessionIsRefused() {
		HanwhaJsonApi api = api(false, false, "wrong", false);
		assertThrows(Exception.class, api::loginSession);
		// The failed login leaves no session, so getTicket fails too.
		assertThrows(Exception.class, api::getTicket);
	}
}
