package z9.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;

import z9.db.devstatedelta.DevStateDelta;
import z9.om.dev.Dev;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;

/**
 * The back end's database: one instance per back end, on a Hibernate SessionFactory.
 */
public class DbFacade {

	private static final Logger logger = LogManager.getLogger(DbFacade.class);

	/** UUIDs are stored in lowercase */
	public static final boolean AUTO_LOWERCASE_UUID = true;

	private final SessionFactory sessionFactory;

	/**
	 * @param jdbcUrl the database; its schema is created or updated to the entities
	 */
	public DbFacade(String jdbcUrl) {
		// The schema update runs when the SessionFactory is built, so constructing this touches
		// the database. Every stored entity must be added here. The dialect is always H2, whatever
		// the URL names.
		Configuration configuration = new Configuration()
			.setProperty(AvailableSettings.URL, jdbcUrl)
			.setProperty(AvailableSettings.DIALECT, H2Dialect.class.getName())
			.setProperty(AvailableSettings.HBM2DDL_AUTO, "update")
			.addAnnotatedClass(Dev.class)
			.addAnnotatedClass(VMS.class)
			.addAnnotatedClass(Camera.class)
			.addAnnotatedClass(DevStateRecord.class);
		sessionFactory = configuration.buildSessionFactory();
	}

	/**
	 * Lets callers join a transaction already open on the session instead of beginning a second
	 * one.
	 */
	public static void beginTransactionIfNotActive(Session session) {
		if (!session.getTransaction().isActive()) session.beginTransaction();
	}

	/**
	 * Flushes first so pending saves and updates are written. closeSession rolls back whatever
	 * this does not commit.
	 */
	public static void flushAndCommit(Session session) {
		session.flush();
		session.getTransaction().commit();
	}

	/**
	 * A dev with no platform takes its parent's.
	 */
	public static void setDevPlatformAuto(Dev dev) {
		// This goes one level only. The parent's platform is taken as stored, and it may itself be
		// null.
		if (dev.getDevPlatform() == null && dev.getPhysicalParent() != null) {
			dev.setDevPlatform(dev.getPhysicalParent().getDevPlatform());
		}
	}

	public static void clearSyncStateWithDescendants(Session session, Dev dev) {
		// No record in this model holds sync state, so there is nothing to clear.
	}

	public Session openSession() {
		return sessionFactory.openSession();
	}

	/**
	 * Rolls back what was not committed, and closes the session.
	 */
	public void closeSession(Session session) {
		// The rollback sits in a try so the session is closed even when the rollback fails.
		try {
			if (session.getTransaction().isActive()) session.getTransaction().rollback();
		} finally {
			session.close();
		}
	}

	/**
	 * Counts by the class name in HQL, so the class must be a mapped entity.
	 */
	public long rowCount(Session session, Class<?> entityClass) {
		return session.createQuery("select count(*) from " + entityClass.getName(), Long.class).uniqueResult();
	}

	/**
	 * Stores the deltas as the dev's states, and logs what changed.
	 */
	public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevStateDelta<?>... deltas) {
		// One query fetches all of the dev's records. Each delta then finds its record by aspect,
		// and a null aspect means the dev's own record.
		List<DevStateRecord> records = session.createQuery(
			"from DevStateRecord where devUnid = :devUnid", DevStateRecord.class)
			.setParameter("devUnid", dev.getUnid()).list();
		List<String> changes = new ArrayList<>();
		for (DevStateDelta<?> delta : deltas) {
			DevStateRecord record = null;
			for (DevStateRecord r : records) {
				// Enum identity, with null matching null. If two records share an aspect, the last
				// one wins.
				if (r.getAspect() == delta.getAspect()) record = r;
			}
			if (record == null) {
				// A new record is added to the list too, so a later delta of the same aspect in
				// this call reuses it instead of saving a duplicate.
				record = new DevStateRecord(dev.getUnid(), delta.getAspect());
				records.add(record);
				session.save(record);
			}
			String change = delta.applyTo(record);
			// lastModified moves only on a real change, so repeated polls with the same state
			// leave both it and the log alone.
			if (change != null) {
				record.setLastModified(new Date());
				changes.add(change);
			}
		}
		if (!changes.isEmpty()) {
			logger.info(logPrefix + dev.getDevType() + " " + dev.getName() + " (unid " + dev.getUnid() + "): " + changes);
		}
	}

	/**
	 * The states of the dev and its descendants become unknown.
	 */
	public void clearDevStateRecordsWithDescendants(Session session, Dev dev) {
		// Dev first, then its descendants depth first. Devs that have no record are unaffected.
		List<Integer> devUnids = withDescendants(dev, new ArrayList<>());
		// The rows and their aspects are kept, so the next delta reports a change from null.
		session.createQuery("update DevStateRecord set commState = null, configState = null, activityState = null, " +
			"rawValue = null, lastModified = :now where devUnid in (:devUnids)")
			.setParameter("now", new Date()).setParameter("devUnids", devUnids).executeUpdate();
		logger.info("States unknown for devs " + devUnids);
	}

	/**
	 * Deletes the state records of the dev and its descendants, before the dev is deleted.
	 */
	public void deleteDevStateRecordsWithDescendants(Session session, Dev dev) {
		// Must run before the dev is deleted, while getPhysicalChildren still lists the
		// descendants.
		session.createQuery("delete from DevStateRecord where devUnid in (:devUnids)")
			.setParameter("devUnids", withDescendants(dev, new ArrayList<>())).executeUpdate();
	}

	/**
	 * Recursion depth grows with the depth of the tree.
	 */
	private static List<Integer> withDescendants(Dev dev, List<Integer> devUnids) {
		devUnids.add(dev.getUnid());
		for (Dev child : dev.getPhysicalChildren()) withDescendants(child, devUnids);
		return devUnids;
	}
}
