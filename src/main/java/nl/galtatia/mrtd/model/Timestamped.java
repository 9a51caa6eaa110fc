/*
 * Abstract serializable base that gives subclasses a nullable Long timestamp and remembers the
 * class passed by the subclass constructor. Equality and hash code depend only on the runtime
 * class and the timestamp.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public abstract class Timestamped<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long timestamp;

	/**
	 * Transient, so it is not serialized and reads as null on a deserialized instance; equals and
	 * hashCode ignore it.
	 */
	private final transient Class<? extends T> typeParameterClassField;

	protected Timestamped(final Class<? extends T> typeParameterClass) {
		super();
		this.typeParameterClassField = typeParameterClass;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so two different subclasses with equal timestamps are
		// never equal.
		if (getClass() != obj.getClass())
			return false;
		Timestamped<?> other = (Timestamped<?>) obj;
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		return true;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Class<? extends T> getTypeParameterClassField() {
		return typeParameterClassField;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		return result;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "TimeStamped(timestamp=" + this.getTimestamp() + ", typeParameterClassField="
				+ this.getTypeParameterClassField() + ")";
	}
}
