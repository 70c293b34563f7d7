/*
 * Runs the Hanwha API simulator in-process and gives each instance its own in-memory H2 database,
 * so tests can drive the driver against both. The constructor puts one online camera into the
 * shared model before the simulator starts, and stopSim then startSim restarts it on the same
 * ports with the same model. The save, get and state helpers each open and close their own
 * session, and await polls until the driver's asynchronous work shows up.
 */
package z9.drivers.video.hanwha;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.hibernate.Session;

import z9.db.DbFacade;
import z9.db.DevStateRecord;
import z9.drivers.video.hanwha.api_sim.HanwhaApiSim;
import z9.drivers.video.hanwha.api_sim.HanwhaApiSimConfig;
import z9.drivers.video.hanwha.api_sim.HanwhaApiSimModel;
import z9.drivers.video.hanwha.api_sim.SimHanwhaCamera;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.Dev;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;

/**
 * The simulator in-process on free ports, and an in-memory database, for the tests.
 */
public class TestBackEnd {

	public static final String CAMERA_ID = "{9aa75643-1cc7-3697-4324-56f2210ef0c6}";

	/**
	 * The counter gives every instance a separately named in-memory database, so tests never share
	 * data.
	 */
	private static final AtomicInteger DB_COUNT = new AtomicInteger();

	public final HanwhaApiSimModel model = new HanwhaApiSimModel();
	public final int port = freePort();
	public final int httpsPort = freePort();
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between sessions, so data saved by one
	 * session is still there for the next.
	 */
	public final DbFacade db = new DbFacade("jdbc:h2:mem:test" + DB_COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
	private HanwhaApiSim sim;

	public TestBackEnd() {
		// Added before startSim, so the camera is already in the model when the simulator comes
		// up.
		model.getCameras().add(new SimHanwhaCamera(CAMERA_ID, "{00000000-0000-0000-0000-000000000000}", "Front Door",
			null, "Online", null, null, null));
		startSim();
	}

	public void startSim() {
		// A new simulator is built on each call, with the same ports, credentials and model, so
		// camera state survives a restart.
		sim = new HanwhaApiSim(new HanwhaApiSimConfig(port, "admin", "testpass", httpsPort), model);
		sim.start();
	}

	public void stopSim() {
		sim.stop();
	}

	public static int freePort() {
		// Port 0 lets the OS choose a free port, and the socket is closed before the port number
		// is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Integer saveVms(int vmsPort, VMSCommType commType, String username, String password) {
		DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE data = new DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE();
		data.name = "vms";
		data.address = "localhost";
		data.port = vmsPort;
		data.commType = commType;
		data.username = username;
		data.password = password;
		return save(new DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE.Factory()
			.create(DevCreationTemplateType.VMS_HANWHA_WISENET_WAVE, data));
	}

	public Integer saveCamera(Integer vmsUnid, String name, String hanwhaId) {
		Session session = db.openSession();
		try {
			Camera camera = new Camera();
			camera.setName(name);
			camera.setEnabled(true);
			camera.setVersion(0);
			camera.setExternalId(HanwhaDriver.fromHanwhaId(hanwhaId));
			// The VMS is loaded in this session, and the session stays open until save has
			// returned.
			camera.setPhysicalParent(session.get(VMS.class, (Serializable) vmsUnid));
			DbFacade.setDevPlatformAuto(camera);
			return save(camera);
		} finally {
			db.closeSession(session);
		}
	}

	public Integer save(Dev dev) {
		Session session = db.openSession();
		try {
			// A transaction is begun only when none is active on the session.
			DbFacade.beginTransactionIfNotActive(session);
			session.saveOrUpdate(dev);
			DbFacade.flushAndCommit(session);
			// The unid is read after the commit, so a new dev has its generated key.
			return dev.getUnid();
		} finally {
			db.closeSession(session);
		}
	}

	public <T extends Dev> T get(Class<T> cls, Integer unid) {
		Session session = db.openSession();
		try {
			return session.get(cls, (Serializable) unid);
		} finally {
			db.closeSession(session);
		}
	}

	/**
	 * @param aspect null for the dev's own states
	 * @return the state record, or null when there is none
	 */
	public DevStateRecord state(Integer devUnid, DevAspect aspect) {
		Session session = db.openSession();
		try {
			for (DevStateRecord record : session.createQuery("from DevStateRecord where devUnid = :devUnid", DevStateRecord.class)
					.setParameter("devUnid", devUnid).list()) {
				// Aspects are compared by reference, so passing null matches the dev's own states,
				// and the first match wins.
				if (record.getAspect() == aspect) return record;
			}
			return null;
		} finally {
			db.closeSession(session);
		}
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// A condition that is already true returns at once; otherwise it is polled every 50 ms for
		// up to 15 s.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
