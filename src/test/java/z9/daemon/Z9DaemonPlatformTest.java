/*
 * Drives Z9Daemon's static helpers against a TestBackEnd, which holds a simulated VMS and a
 * database, and stops the simulator after each test. The tests check the platform info the start
 * reads, creating a VMS row from template names and string fields, building a live URL with a
 * ticket, and HanwhaCrossAuthenticator's credential checks and reuse of its session. Rows are
 * written with saveVms and saveCamera and read back with get.
 */
package z9.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import z9.drivers.video.VideoCrossAuthenticationException;
import z9.drivers.video.hanwha.DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE;
import z9.drivers.video.hanwha.HanwhaCrossAuthenticator;
import z9.drivers.video.hanwha.TestBackEnd;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.platform.DevPlatformInfo;

/**
 * The platform info, VMS creation and cross-authentication as the back end's start joins them.
 */
class Z9DaemonPlatformTest {

	/**
	 * A fresh back end for each test, since JUnit creates a new instance for every test method.
	 */
	final TestBackEnd backEnd = new TestBackEnd();

	@AfterEach
	void stopSim() {
		backEnd.stopSim();
	}

	/**
	 * Counts VMS rows in a session of its own, which is closed even if the count throws.
	 */
	long vmsCount() {
		Session session = backEnd.db.openSession();
		try {
			return backEnd.db.rowCount(session, VMS.class);
		} finally {
			backEnd.db.closeSession(session);
		}
	}

	@Test
	void platformInfoAsTheStartReadsIt() throws Exception {
		DevPlatformInfo info = Z9Daemon.loadPlatformInfo();
		assertEquals(DevPlatform.VIDEO_HANWHA, info.getDevPlatform());
		assertEquals(HanwhaCrossAuthenticator.class.getName(), info.getVideoCapabilities().getCrossAuthenticatorClassName());
		// Every template type maps to the one Hanwha factory class, so Spectrum devices are also
		// created through it.
		for (DevCreationTemplateType type : DevCreationTemplateType.values()) {
			assertEquals(DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE.Factory.class, info.getDevCreationTemplateFactory(type));
		}
	}

	@Test
	void createVmsFromEachTemplate() throws Exception {
		Integer wave = Z9Daemon.createVms(backEnd.db, "VMS_HANWHA_WISENET_WAVE", "wave", "localhost", "4381", "HTTP", "admin", "pw");
		Integer spectrum = Z9Daemon.createVms(backEnd.db, "VMS_DIGITAL_WATCHDOG_SPECTRUM", "dw", "host", "7001", "HTTPS", "u", "p");
		VMS vms = backEnd.get(VMS.class, wave);
		assertEquals(DevMod.VMS_HANWHA_WISENET_WAVE, vms.getDevMod());
		assertEquals(DevPlatform.VIDEO_HANWHA, vms.getDevPlatform());
		// The port arrives as the string "4381" and is stored as the Integer 4381.
		assertEquals(4381, vms.getPort());
		assertEquals("admin", vms.getVMSConfig().getUsername());
		vms = backEnd.get(VMS.class, spectrum);
		assertEquals(DevMod.VMS_DIGITAL_WATCHDOG_SPECTRUM, vms.getDevMod());
		assertEquals(VMSCommType.HTTPS, vms.getVMSConfig().getCommType());
	}

	@Test
	void createVmsRefusesUnknownTemplateAndBadPort() {
		// An unknown template name and a non-numeric port both throw IllegalArgumentException, and
		// vmsCount then shows that neither left a row behind.
		assertThrows(IllegalArgumentException.class,
			() -> Z9Daemon.createVms(backEnd.db, "VMS_OTHER", "x", "localhost", "4381", "HTTP", "admin", "pw"));
		assertThrows(IllegalArgumentException.class,
			() -> Z9Daemon.createVms(backEnd.db, "VMS_HANWHA_WISENET_WAVE", "x", "localhost", "port", "HTTP", "admin", "pw"));
		assertEquals(0, vmsCount());
	}

	@Test
	void liveUrlCarriesATicketForTheLiveStream() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		Integer cameraUnid = backEnd.saveCamera(vmsUnid, "Front Door", TestBackEnd.CAMERA_ID);
		String url = Z9Daemon.liveUrl(backEnd.db, cameraUnid.toString());
		// The ticket is everything after "?_ticket=", a marker 9 characters long, and it must be
		// one the simulator issued.
		assertTrue(backEnd.model.getTicketTokens().contains(url.substring(url.indexOf("?_ticket=") + 9)));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The simulator answers the URL with 200 and marks the reply as a live stream in the
			// X-Sim-Mode header.
			assertEquals(200, connection.getResponseCode());
			assertEquals("LIVE", connection.getHeaderField("X-Sim-Mode"));
		} finally {
			connection.disconnect();
		}
		// Unid 999 names no camera here, so liveUrl refuses it.
		assertThrows(IllegalArgumentException.class, () -> Z9Daemon.liveUrl(backEnd.db, "999"));
	}

	@Test
	void crossAuthenticatorRefusesVmsWithoutCredentials() {
		// An empty username and a null password must each be refused, with the messages checked
		// below.
		Integer noUsername = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "", "testpass");
		Integer noPassword = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", null);
		HanwhaCrossAuthenticator crossAuthenticator = new HanwhaCrossAuthenticator();
		assertEquals("No username", assertThrows(VideoCrossAuthenticationException.class,
			() -> crossAuthenticator.crossAuthenticate(backEnd.get(VMS.class, noUsername), "GET", null)).getMessage());
		assertEquals("No password", assertThrows(VideoCrossAuthenticationException.class,
			() -> crossAuthenticator.crossAuthenticate(backEnd.get(VMS.class, noPassword), "GET", null)).getMessage());
	}

	@Test
	void crossAuthenticatorReusesItsSessionAndRetriesWithAFreshOne() throws Exception {
		VMS vms = backEnd.get(VMS.class, backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass"));
		HanwhaCrossAuthenticator crossAuthenticator = new HanwhaCrossAuthenticator();
		// Asks for two tickets in one call and then one more; the single session token afterwards
		// shows that all three came from one login.
		List<String> tickets = new ArrayList<>(crossAuthenticator.crossAuthenticate(vms, "GET", null, 2));
		tickets.add(crossAuthenticator.crossAuthenticate(vms, "GET", null));
		assertEquals(1, backEnd.model.getSessionTokens().size());
		String firstSession = backEnd.model.getSessionTokens().iterator().next();
		backEnd.model.getSessionTokens().clear(); // the VMS forgets the session: the next ticket fails once
		// The retry logs in again, so one token remains but it differs from the first.
		tickets.add(crossAuthenticator.crossAuthenticate(vms, "GET", null));
		assertEquals(1, backEnd.model.getSessionTokens().size());
		assertNotEquals(firstSession, backEnd.model.getSessionTokens().iterator().next());
		// All four tickets are distinct and were issued by the simulator, so no ticket was handed
		// out twice.
		assertEquals(4, tickets.stream().distinct().filter(backEnd.model.getTicketTokens()::contains).count());
	}
}
