/*
 * Camera entity stored in the dev table under the discriminator CAMERA, adding no columns of its
 * own.
 */
package z9.om.dev.types;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
@DiscriminatorValue("CAMERA")
public class Camera extends Dev {

	public Camera() {
		super(DevType.CAMERA);
	}
}
