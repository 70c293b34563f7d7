/*
 * Embedded in VMS, so its three columns live in that VMS's row of the dev table. When all three
 * columns are null, Hibernate gives back null, and VMS.getVMSConfig replaces that with a fresh
 * instance. commType is stored by name, so renaming a constant leaves existing rows unreadable.
 */
package z9.om.dev.types;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * How the back end reaches a VMS.
 */
@Embeddable
public class VMSConfig {

	@Enumerated(EnumType.STRING)
	private VMSCommType commType;

	private String username;
	private String password;

	public VMSCommType getCommType() { return commType; }
	public void setCommType(VMSCommType commType) { this.commType = commType; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
