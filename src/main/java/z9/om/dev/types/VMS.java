package z9.om.dev.types;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

/**
 * A video management server; its cameras are its physical children.
 */
@Entity
@DiscriminatorValue("VMS")
public class VMS extends Dev {

	/**
	 * Null until it is set.
	 */
	private Integer port;

	/**
	 * Non-null for a new VMS, but it may be null after loading, so read it through getVMSConfig.
	 */
	@Embedded
	private VMSConfig vmsConfig = new VMSConfig();

	/**
	 * Hibernate also uses this constructor.
	 */
	public VMS() {
		super(DevType.VMS);
	}

	public Integer getPort() { return port; }
	public void setPort(Integer port) { this.port = port; }

	public VMSConfig getVMSConfig() {
		// Hibernate loads an embedded value whose columns are all null as null
		if (vmsConfig == null) vmsConfig = new VMSConfig();
		return vmsConfig;
	}
}
