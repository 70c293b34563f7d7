/*
 * Holds a fixed set of dev models and tells whether a given model is among them. Duplicate
 * arguments collapse into one entry, and passing no arguments allows no model.
 */
package z9.om.dev;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The dev models a driver serves.
 */
public class DevModRestriction {

	private final Set<DevMod> devMods = EnumSet.noneOf(DevMod.class);

	public DevModRestriction(DevMod... devMods) {
		this.devMods.addAll(Arrays.asList(devMods));
	}

	public boolean allows(DevMod devMod) {
		return devMods.contains(devMod);
	}

	@Override
	public String toString() {
		return "DevModRestriction " + devMods;
	}
}
