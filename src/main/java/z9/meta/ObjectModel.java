package z9.meta;

import org.hibernate.Hibernate;

public final class ObjectModel {

	private ObjectModel() {
	}

	/**
	 * Casts an entity that may be a Hibernate proxy to one of its subclasses.
	 */
	public static <T> T proxySafeCast(Object o, Class<T> cls) {
		// Unproxies first, because a lazy proxy subclasses only the declared type and casting it
		// to a subclass would fail.
		return cls.cast(Hibernate.unproxy(o));
	}
}
