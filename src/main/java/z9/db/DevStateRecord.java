/*
 * Persisted state row of a dev, one per dev and aspect as DbFacade.changeDevAspectState finds
 * them; a dev-level row has a null aspect. Deltas set the states through the public setters, and
 * DbFacade stamps lastModified when a value changes or when it clears states.
 */
package z9.db;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.ConfigState;
import z9.om.dev.state.DevAspect;

/**
 * The state of a dev (aspect null: comm and config state) or of one of its aspects (activity
 * state and raw value). A null state is unknown.
 */
@Entity
@Table(name = "dev_state")
public class DevStateRecord {

	/**
	 * Assigned by the database on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;

	/**
	 * A plain number, not an association, so a dev's rows stay unless deleted before it.
	 */
	private Integer devUnid;

	/**
	 * Stored by constant name, so renaming a constant breaks reading rows stored under the old
	 * name.
	 */
	@Enumerated(EnumType.STRING)
	private DevAspect aspect;

	@Enumerated(EnumType.STRING)
	private CommState commState;

	@Enumerated(EnumType.STRING)
	private ConfigState configState;

	@Enumerated(EnumType.STRING)
	private ActivityState activityState;

	private Long rawValue;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModified;

	/**
	 * No-argument constructor that Hibernate uses when it loads rows.
	 */
	protected DevStateRecord() {
	}

	DevStateRecord(Integer devUnid, DevAspect aspect) {
		this.devUnid = devUnid;
		this.aspect = aspect;
	}

	public Integer getDevUnid() { return devUnid; }
	public DevAspect getAspect() { return aspect; }
	public CommState getCommState() { return commState; }
	public void setCommState(CommState commState) { this.commState = commState; }
	public ConfigState getConfigState() { return configState; }
	public void setConfigState(ConfigState configState) { this.configState = configState; }
	public ActivityState getActivityState() { return activityState; }
	public void setActivityState(ActivityState activityState) { this.activityState = activityState; }
	public Long getRawValue() { return rawValue; }
	public void setRawValue(Long rawValue) { this.rawValue = rawValue; }
	void setLastModified(Date lastModified) { this.lastModified = lastModified; }
}
