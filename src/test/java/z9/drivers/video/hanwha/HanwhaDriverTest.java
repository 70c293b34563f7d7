/*
 * Runs HanwhaDriver against a TestBackEnd's simulator and database, then waits for device states,
 * names and rows to reach expected values. runDriver starts the driver with auto-sync of cameras
 * on or off. awaitState polls the state record of a dev and aspect, where a null aspect means the
 * dev's own state. Driver threads are given one ThreadGroup, which is interrupted after each test
 * before the simulator stops. The tests cover reachability, stopping and restarting the simulator,
 * camera sync, camera status mapping, and changing or disabling a VMS.
 */
package z9.drivers.video.hanwha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.function.Function;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import z9.config.DaemonConfig;
import z9.config.video.HanwhaDriverConfig;
import z9.config.video.VideoDriverConfigs;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.DevStateRecord;
import z9.db.devstatedelta.CommStateDelta;
import z9.drivers.video.hanwha.api_sim.SimHanwhaCamera;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.ConfigState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;

/**
 * The driver as the back end's start runs it, against the simulator in-process.
 */
class HanwhaDriverTest {

	final TestBackEnd backEnd = new TestBackEnd();
	/**
	 * Given to the driver's run; stop interrupts every thread in this group.
	 */
	final ThreadGroup threadGroup = new ThreadGroup("test-drivers");

	@AfterEach
	void stop() {
		threadGroup.interrupt();
		backEnd.stopSim();
	}

	void runDriver(boolean autoSyncCameras) throws Exception {
		// autoSyncCameras decides whether the driver renames and deletes cameras to match the VMS,
		// as the two sync tests show.
		DaemonConfig config = new DaemonConfig(null, new VideoDriverConfigs(100, new HanwhaDriverConfig(autoSyncCameras)));
		new HanwhaDriver().run(new Z9DaemonGlobals(config, backEnd.db), threadGroup);
	}

	<T> void awaitState(Integer devUnid, DevAspect aspect, Function<DevStateRecord, T> state, T expected) throws Exception {
		TestBackEnd.await(devUnid + " " + aspect + " " + expected, () -> {
			DevStateRecord record = backEnd.state(devUnid, aspect);
			// A missing record counts as not reached. The states are enums, so == compares them,
			// and an expected null matches only once the record exists with that field cleared.
			return record != null && state.apply(record) == expected;
		});
	}

	void addSimCamera(String id, String name, String status) {
		backEnd.model.getCameras().add(new SimHanwhaCamera(id, "{00000000-0000-0000-0000-000000000000}", name, null, status, null, null, null));
	}

	@Test
	void vmsOnlineOverHttpAndHttpsWithClockSyncAndOfflineWithBadCredentialsOrAnAddressNotOnTheCertificate() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		Integer httpsVmsUnid = backEnd.saveVms(backEnd.httpsPort, VMSCommType.HTTPS, "admin", "testpass");
		Integer otherAddress = backEnd.saveVms(backEnd.httpsPort, VMSCommType.HTTPS, "admin", "testpass");
		VMS vms = backEnd.get(VMS.class, otherAddress);
		vms.setAddress("127.0.0.2");
		backEnd.save(vms);
		Integer wrongPassword = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "wrong");
		// A username of one space is blank and must leave the VMS offline, like a wrong password
		// does.
		Integer blankUsername = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, " ", "testpass");
		runDriver(false);
		// A null aspect reads the VMS's own comm state.
		awaitState(vmsUnid, null, DevStateRecord::getCommState, CommState.ONLINE);
		awaitState(httpsVmsUnid, null, DevStateRecord::getCommState, CommState.ONLINE);
		awaitState(wrongPassword, null, DevStateRecord::getCommState, CommState.OFFLINE);
		awaitState(blankUsername, null, DevStateRecord::getCommState, CommState.OFFLINE);
		awaitState(otherAddress, null, DevStateRecord::getCommState, CommState.OFFLINE);
		DevStateRecord clockSync = backEnd.state(vmsUnid, DevAspect.CLOCK_SYNC);
		assertEquals(ActivityState.INACTIVE, clockSync.getActivityState());
		// The clock difference must be a whole multiple of
		// HanwhaDriver.CLOCK_DIFFERENCE_RAW_VALUE_PRECISION.
		assertEquals(0, clockSync.getRawValue() % HanwhaDriver.CLOCK_DIFFERENCE_RAW_VALUE_PRECISION);
	}

	@Test
	void offlineWhileTheSimulatorIsStoppedAndOnlineAgainAfter() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		runDriver(false);
		awaitState(vmsUnid, null, DevStateRecord::getCommState, CommState.ONLINE);
		backEnd.stopSim();
		awaitState(vmsUnid, null, DevStateRecord::getCommState, CommState.OFFLINE);
		// Session tokens are cleared before the restart, so the driver has to log in again to come
		// back online.
		backEnd.model.getSessionTokens().clear();
		backEnd.startSim();
		awaitState(vmsUnid, null, DevStateRecord::getCommState, CommState.ONLINE);
	}

	@Test
	void autoSyncRenamesAndDeletesButInsertsNoUnlicensedCamera() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		// The database holds four cameras. The simulator has Front Door under CAMERA_ID, plus
		// Still there, New, one camera without an id, and one with a blank name.
		Integer renamed = backEnd.saveCamera(vmsUnid, "Old Name", TestBackEnd.CAMERA_ID);
		Integer gone = backEnd.saveCamera(vmsUnid, "Gone", "{00000000-1111-2222-3333-444444444444}");
		backEnd.saveCamera(vmsUnid, "Still there", "{aaaaaaaa-1111-2222-3333-444444444444}");
		Integer blankOnVms = backEnd.saveCamera(vmsUnid, "Blank on the VMS", "{cccccccc-1111-2222-3333-444444444444}");
		addSimCamera("{aaaaaaaa-1111-2222-3333-444444444444}", "Still there", "Online");
		addSimCamera("{bbbbbbbb-1111-2222-3333-444444444444}", "New", "Online");
		addSimCamera("", "No id", "Online");
		addSimCamera("{cccccccc-1111-2222-3333-444444444444}", " ", "Online");
		Session session = backEnd.db.openSession();
		DbFacade.beginTransactionIfNotActive(session);
		// Gives Gone a state record first, so that the null check after deletion shows its states
		// are removed with it.
		backEnd.db.changeDevAspectState("", session, session.get(Camera.class, gone), new CommStateDelta(CommState.ONLINE));
		DbFacade.flushAndCommit(session);
		backEnd.db.closeSession(session);
		runDriver(true);
		TestBackEnd.await("rename", () -> "Front Door".equals(backEnd.get(Camera.class, renamed).getName()));
		// A single rename leaves version at 1.
		assertEquals(1, backEnd.get(Camera.class, renamed).getVersion());
		TestBackEnd.await("delete", () -> backEnd.get(Camera.class, gone) == null);
		assertNull(backEnd.state(gone, null));
		// A blank name reported by the VMS does not overwrite the stored name.
		assertEquals("Blank on the VMS", backEnd.get(Camera.class, blankOnVms).getName());
		session = backEnd.db.openSession();
		try {
			// Three rows remain: Front Door, Still there and the blank-named one. New is not
			// inserted and Gone is deleted.
			assertEquals(3, backEnd.db.rowCount(session, Camera.class));
		} finally {
			backEnd.db.closeSession(session);
		}
	}

	@Test
	void noSyncWhenAutoSyncIsOff() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		Integer cameraUnid = backEnd.saveCamera(vmsUnid, "Old Name", TestBackEnd.CAMERA_ID);
		Integer gone = backEnd.saveCamera(vmsUnid, "Gone", "{00000000-1111-2222-3333-444444444444}");
		runDriver(false);
		// Waiting until the camera is online shows the driver has run before the checks that
		// nothing was renamed or deleted.
		awaitState(cameraUnid, null, DevStateRecord::getCommState, CommState.ONLINE);
		assertEquals("Old Name", backEnd.get(Camera.class, cameraUnid).getName());
		assertEquals("Gone", backEnd.get(Camera.class, gone).getName());
	}

	@Test
	void cameraStatesFollowTheirStatus() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		String[] statuses = { "Online", "Recording", "Offline", "Unauthorized" };
		Integer[] cameraUnids = new Integer[statuses.length];
		backEnd.model.getCameras().clear();
		for (int i = 0; i < statuses.length; i++) {
			// The ids differ only in the digit i, which runs from 0 to 3.
			String id = "{0000000" + i + "-1111-2222-3333-444444444444}";
			addSimCamera(id, statuses[i], statuses[i]);
			cameraUnids[i] = backEnd.saveCamera(vmsUnid, statuses[i], id);
		}
		runDriver(false);
		// Waits for the last camera's DISABLED config state before reading the states of all four.
		awaitState(cameraUnids[3], null, DevStateRecord::getConfigState, ConfigState.DISABLED);
		// Expected per status: Online is online and inactive, Recording is online and active,
		// Offline is offline with no movie state, and Unauthorized has neither.
		CommState[] comm = { CommState.ONLINE, CommState.ONLINE, CommState.OFFLINE, null };
		ActivityState[] movie = { ActivityState.INACTIVE, ActivityState.ACTIVE, null, null };
		for (int i = 0; i < statuses.length; i++) {
			assertEquals(comm[i], backEnd.state(cameraUnids[i], null).getCommState(), statuses[i]);
			assertEquals(movie[i], backEnd.state(cameraUnids[i], DevAspect.MOVIE).getActivityState(), statuses[i]);
		}
		// An Offline camera stays ENABLED; only Unauthorized is disabled.
		assertEquals(ConfigState.ENABLED, backEnd.state(cameraUnids[2], null).getConfigState());
	}

	@Test
	void disabledVmsIsDroppedWithItsStatesAndAChangedOneSetUpAnew() throws Exception {
		Integer vmsUnid = backEnd.saveVms(backEnd.port, VMSCommType.HTTP, "admin", "testpass");
		Integer cameraUnid = backEnd.saveCamera(vmsUnid, "Front Door", TestBackEnd.CAMERA_ID);
		runDriver(false);
		awaitState(cameraUnid, null, DevStateRecord::getCommState, CommState.ONLINE);
		VMS vms = backEnd.get(VMS.class, vmsUnid);
		// A free port where nothing listens takes the VMS offline, which shows the driver picks up
		// saved changes.
		vms.setPort(TestBackEnd.freePort());
		backEnd.save(vms);
		awaitState(vmsUnid, null, DevStateRecord::getCommState, CommState.OFFLINE);
		// Disables the VMS and restores its working port in the same save; the states must clear
		// to null rather than go back online.
		vms.setEnabled(false);
		vms.setPort(backEnd.port);
		backEnd.save(vms);
		awaitState(vmsUnid, null, DevStateRecord::getCommState, null);
		// The camera's state and the VMS's clock-sync state are cleared along with the VMS's own.
		assertNull(backEnd.state(cameraUnid, null).getCommState());
		assertNull(backEnd.state(vmsUnid, DevAspect.CLOCK_SYNC).getActivityState());
	}
}
