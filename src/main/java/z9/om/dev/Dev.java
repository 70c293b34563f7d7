/*
 * Maps every kind of device onto the one "dev" table. Subclasses such as Camera and VMS add their
 * own columns and pass their DevType to the protected constructor, which is the only place devType
 * is set. The database assigns unid on insert, so it is null until the entity is persisted.
 * Devices form a tree through physicalParent, the owning side that writes the physicalParent_unid
 * column. physicalChildren only mirrors that column, so a change of parent has to go through
 * setPhysicalParent.
 */
package z9.om.dev;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A device of the back end. Its subclasses share one table.
 */
@Entity
@Table(name = "dev")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Dev {

	/**
	 * Filled from the database identity column, so it is null on a new Dev and set only when
	 * Hibernate inserts the row; there is no setter.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;

	private String name;
	private String address;
	private boolean enabled;

	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModified;

	/** Raised by hand on each change */
	private Integer version;

	private String uuid;
	private String externalId;
	private String externalDevModId;

	/**
	 * Stored as the constant's name, so renaming a constant leaves existing rows unreadable. It is
	 * fixed by the subclass constructor and has no setter.
	 */
	@Enumerated(EnumType.STRING)
	private DevType devType;

	@Enumerated(EnumType.STRING)
	private DevPlatform devPlatform;

	@Enumerated(EnumType.STRING)
	private DevMod devMod;

	/**
	 * Loaded lazily, so it may be a Hibernate proxy rather than the subclass itself;
	 * ObjectModel.proxySafeCast unwraps it before casting.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "physicalParent_unid")
	private Dev physicalParent;

	/**
	 * Inverse side of physicalParent: adding to this set alone writes nothing to the table. It
	 * starts empty, so a new Dev can be iterated without a null check.
	 */
	@OneToMany(mappedBy = "physicalParent")
	private Set<Dev> physicalChildren = new HashSet<>();

	/**
	 * Node, partition and account are kept as bare unids rather than mapped entities, so loading a
	 * Dev never loads those rows.
	 */
	@Column(name = "node_unid")
	private Integer node;

	@Column(name = "partition_unid")
	private Integer partition;

	@Column(name = "account_unid")
	private Integer account;

	/** For Hibernate's proxies */
	protected Dev() {
	}

	/**
	 * Each subclass passes its own type, which matches its DiscriminatorValue; for example, Camera
	 * passes CAMERA and is stored under "CAMERA".
	 */
	protected Dev(DevType devType) {
		this.devType = devType;
	}

	public Integer getUnid() { return unid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	public Date getLastModified() { return lastModified; }
	public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }
	public String getExternalDevModId() { return externalDevModId; }
	public void setExternalDevModId(String externalDevModId) { this.externalDevModId = externalDevModId; }
	public DevType getDevType() { return devType; }
	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
	public DevMod getDevMod() { return devMod; }
	public void setDevMod(DevMod devMod) { this.devMod = devMod; }
	public Dev getPhysicalParent() { return physicalParent; }
	public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
	/**
	 * Returns the live set, not a copy. Changes made to it are not stored unless the children's
	 * parents are set as well.
	 */
	public Set<Dev> getPhysicalChildren() { return physicalChildren; }
	public Integer getNode() { return node; }
	public void setNode(Integer node) { this.node = node; }
	public Integer getPartition() { return partition; }
	public void setPartition(Integer partition) { this.partition = partition; }
	public Integer getAccount() { return account; }
	public void setAccount(Integer account) { this.account = account; }
}
