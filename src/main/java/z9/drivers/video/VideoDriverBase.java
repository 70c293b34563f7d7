package z9.drivers.video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.devstatedelta.CommStateDelta;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.state.CommState;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;

/**
 * Base of the video drivers: a thread polls the enabled VMS records of the driver's platform,
 * keeps a connection to each, and has the driver poll their devs' states.
 *
 * @param <API> the driver's client of the VMS API
 * @param <X> reserved for the driver
 */
public abstract class VideoDriverBase<API, X> {

	/**
	 * What the driver keeps of one VMS between polls.
	 */
	public static class VMSState {
		public final Integer vmsUnid;
		public final String vmsAddress;
		public final Integer vmsPort;
		public final VMSCommType vmsCommType;
		public final String vmsUsername;
		public final String vmsPassword;
		public final String logPrefix;
		/** The driver's client, set by initVMSState */
		public Object api;
		/**
		 * Only the polling thread touches this. While it is false, the next poll calls doConnect.
		 */
		boolean connected;

		VMSState(VMS vms) {
			this.vmsUnid = vms.getUnid();
			this.vmsAddress = vms.getAddress();
			this.vmsPort = vms.getPort();
			this.vmsCommType = vms.getVMSConfig().getCommType();
			this.vmsUsername = vms.getVMSConfig().getUsername();
			this.vmsPassword = vms.getVMSConfig().getPassword();
			// e.g. "VMS Lobby (unid 7): ".
			this.logPrefix = "VMS " + vms.getName() + " (unid " + vmsUnid + "): ";
		}

		/** Whether the VMS record still has the settings this state was made with */
		boolean matches(VMSState other) {
			// The unid and name are left out, so a rename keeps the connection. A change of
			// address, port, comm type or credentials makes updateVMSStates drop and rebuild the
			// state.
			return Objects.equals(vmsAddress, other.vmsAddress) && Objects.equals(vmsPort, other.vmsPort)
				&& vmsCommType == other.vmsCommType && Objects.equals(vmsUsername, other.vmsUsername)
				&& Objects.equals(vmsPassword, other.vmsPassword);
		}
	}

	private final DevPlatform devPlatform;
	private final String name;
	private final DevModRestriction devModRestriction;
	private final Logger logger;

	protected DbFacade dbFacade;

	private long pollIntervalMillis;

	/**
	 * Read and written only by the polling thread, hence no locking.
	 */
	private final Map<Integer, VMSState> vmsStates = new HashMap<>();

	protected VideoDriverBase(DevPlatform devPlatform, String name, DevModRestriction devModRestriction, Logger logger) {
		this.devPlatform = devPlatform;
		this.name = name;
		this.devModRestriction = devModRestriction;
		this.logger = logger;
	}

	/**
	 * Starts the driver's polling thread in the group; interrupting the thread stops it.
	 */
	public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
		// Both fields are set before the thread starts, and Thread.start makes them visible to the
		// new thread.
		this.dbFacade = daemonGlobals.dbFacade;
		this.pollIntervalMillis = daemonGlobals.daemonConfig.videoDriverConfigs.pollIntervalMillis;
		Thread thread = new Thread(threadGroup, this::pollLoop, name);
		// A daemon thread does not keep the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
		logger.info(name + " started, " + devModRestriction + ", poll interval " + pollIntervalMillis + " ms");
	}

	protected abstract void initVMSState(VMSState vmsState, Session session) throws Exception;

	protected abstract void doConnect(VMSState vmsState) throws Exception;

	protected abstract void doMaintainConnect(VMSState vmsState) throws Exception;

	protected abstract void pollDevState(VMSState vmsState) throws Exception;

	protected abstract void onVMSStateRemoved(VMSState vmsState, Session session);

	private void pollLoop() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				updateVMSStates();
				// The round iterates a copy. One failing VMS does not stop the others, since poll
				// catches its own errors.
				for (VMSState vmsState : new ArrayList<>(vmsStates.values())) {
					poll(vmsState);
				}
			} catch (Exception e) {
				logger.error(name + ": poll failed: " + e, e);
			}
			try {
				// Zero polls without pause. A negative value makes sleep throw
				// IllegalArgumentException, which ends the thread.
				Thread.sleep(pollIntervalMillis);
			} catch (InterruptedException e) {
				break;
			}
		}
		logger.info(name + " stopped");
	}

	/**
	 * Drops the states of the VMS records that are gone, disabled or changed, and makes states
	 * for the enabled records of this platform that have none.
	 */
	private void updateVMSStates() throws Exception {
		Session session = dbFacade.openSession();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			// Records of other platforms, disabled records and those whose devMod the restriction
			// refuses all count as gone.
			List<VMS> vmsList = session.createQuery(
				"from VMS where enabled = true and devPlatform = :devPlatform", VMS.class)
				.setParameter("devPlatform", devPlatform).list();
			Map<Integer, VMSState> current = new HashMap<>();
			for (VMS vms : vmsList) {
				if (devModRestriction.allows(vms.getDevMod())) current.put(vms.getUnid(), new VMSState(vms));
			}
			// Iterates a copy because entries are removed from the map inside the loop.
			for (VMSState vmsState : new ArrayList<>(vmsStates.values())) {
				VMSState now = current.get(vmsState.vmsUnid);
				if (now == null || !now.matches(vmsState)) {
					logger.info(vmsState.logPrefix + (now == null ? "gone or disabled" : "changed") + ", dropped");
					vmsStates.remove(vmsState.vmsUnid);
					// Gets the same session, so what the callback writes commits with this update.
					onVMSStateRemoved(vmsState, session);
				}
			}
			for (VMSState vmsState : current.values()) {
				// A changed record was removed above, so it gets a fresh state here and connects
				// again.
				if (!vmsStates.containsKey(vmsState.vmsUnid)) {
					logger.info(vmsState.logPrefix + "set up at " + vmsState.vmsAddress + ":" + vmsState.vmsPort);
					// initVMSState runs before the put. If it throws, the state is not kept and
					// the transaction rolls back. Removals already made from the map stay.
					initVMSState(vmsState, session);
					vmsStates.put(vmsState.vmsUnid, vmsState);
				}
			}
			DbFacade.flushAndCommit(session);
		} finally {
			dbFacade.closeSession(session);
		}
	}

	/**
	 * Connects to the VMS, or keeps its connection, and polls it. A failure drops the
	 * connection, so the next poll connects again.
	 */
	private void poll(VMSState vmsState) {
		// The VMS calls run outside any session, so no transaction is held open during network
		// traffic.
		CommState commState;
		try {
			if (!vmsState.connected) {
				doConnect(vmsState);
				// Set only after doConnect returns. A failed connect leaves it false.
				vmsState.connected = true;
				logger.info(vmsState.logPrefix + "connected");
			} else {
				doMaintainConnect(vmsState);
			}
			pollDevState(vmsState);
			commState = CommState.ONLINE;
		} catch (Exception e) {
			// connected still holds the old value here, so the message names the step that failed.
			logger.warn(vmsState.logPrefix + (vmsState.connected ? "poll" : "connect") + " failed: " + e);
			vmsState.connected = false;
			commState = CommState.OFFLINE;
		}
		// Comm state is written every round, but changeDevAspectState alters the record only when
		// the state differs.
		Session session = dbFacade.openSession();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			// Looked up in a new session. A VMS deleted since the update is skipped.
			VMS vms = session.get(VMS.class, (Serializable) vmsState.vmsUnid);
			if (vms != null) dbFacade.changeDevAspectState(vmsState.logPrefix, session, vms, new CommStateDelta(commState));
			DbFacade.flushAndCommit(session);
		} catch (Exception e) {
			logger.error(vmsState.logPrefix + "storing comm state failed: " + e, e);
		} finally {
			dbFacade.closeSession(session);
		}
	}
}
