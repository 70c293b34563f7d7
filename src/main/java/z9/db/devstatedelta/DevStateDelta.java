package z9.db.devstatedelta;

import java.util.function.BiConsumer;
import java.util.function.Function;

import z9.db.DevStateRecord;
import z9.om.dev.state.DevAspect;
import z9.util.NullSafe;

/**
 * A new value of one state of a dev or of one of its aspects. A null value means unknown.
 *
 * @param <T> the type of the state
 */
public abstract class DevStateDelta<T> {

	private final DevAspect aspect;
	private final String what;
	private final T value;
	private final Function<DevStateRecord, T> getter;
	private final BiConsumer<DevStateRecord, T> setter;

	/**
	 * @param aspect null for a state of the dev itself
	 * @param what the state's name, for the log
	 */
	protected DevStateDelta(DevAspect aspect, String what, T value,
			Function<DevStateRecord, T> getter, BiConsumer<DevStateRecord, T> setter) {
		this.aspect = aspect;
		// The aspect is prefixed to the log name, e.g. aspect A gives "A activityState".
		this.what = aspect == null ? what : aspect + " " + what;
		this.value = value;
		this.getter = getter;
		this.setter = setter;
	}

	public DevAspect getAspect() {
		return aspect;
	}

	/**
	 * Applies this delta to the record of its aspect.
	 * @return what changed, or null when nothing did
	 */
	public String applyTo(DevStateRecord record) {
		T oldValue = getter.apply(record);
		// The comparison is null-aware: null to null is no change, while null to a value is one.
		if (NullSafe.equals(oldValue, value)) return null;
		setter.accept(record, value);
		// e.g. "commState: OFFLINE -> ONLINE". An unknown value prints as null.
		return what + ": " + oldValue + " -> " + value;
	}
}
