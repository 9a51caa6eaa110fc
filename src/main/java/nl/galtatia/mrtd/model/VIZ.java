/*
 * Groups up to three VIZCapture results, front, back and a custom one, with a sessionId as a
 * serializable value compared field by field. The of, ofFront, ofBack and ofCustom factories fill
 * only the named captures and leave the rest null. The no-arg constructor and setters allow
 * bean-style filling.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class VIZ implements Serializable {

	private static final long serialVersionUID = 5261342L;

	private VIZCapture front;
	private VIZCapture back;
	private VIZCapture custom;
	private String sessionId;

	public VIZ() {

	}

	/**
	 * Stores the three captures by reference without copying, so later changes to a capture show
	 * in this VIZ.
	 */
	public VIZ(VIZCapture front, VIZCapture back, VIZCapture custom) {
		super();
		this.front = front;
		this.back = back;
		this.custom = custom;
	}

	/**
	 * Factory
	 */
	public static VIZ of(VIZCapture front, VIZCapture back, VIZCapture custom) {
		return new VIZ(front, back, custom);
	}

	/**
	 * Factory
	 */
	public static VIZ of(VIZCapture front, VIZCapture back) {
		return new VIZ(front, back, null);
	}

	/**
	 * Factory
	 */
	public static VIZ ofBack(VIZCapture back) {
		return new VIZ(null, back, null);
	}

	/**
	 * Factory
	 */
	public static VIZ ofCustom(VIZCapture custom) {
		return new VIZ(null, null, custom);
	}

	/**
	 * Factory
	 */
	public static VIZ ofFront(VIZCapture front) {
		return new VIZ(front, null, null);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VIZ other = (VIZ) obj;
		// Each field is compared with null-safe equality, so captures match only when
		// VIZCapture.equals agrees. hashCode below mixes the same four fields, so equal objects
		// hash alike.
		if (back == null) {
			if (other.back != null)
				return false;
		} else if (!back.equals(other.back))
			return false;
		if (custom == null) {
			if (other.custom != null)
				return false;
		} else if (!custom.equals(other.custom))
			return false;
		if (front == null) {
			if (other.front != null)
				return false;
		} else if (!front.equals(other.front))
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}

	public VIZCapture getBack() {
		return back;
	}

	public VIZCapture getCustom() {
		return custom;
	}

	public VIZCapture getFront() {
		return front;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each step multiplies by 31 and adds the next field's hash, with null counting as 0, so
		// the order of fields affects the result.
		result = prime * result + ((back == null) ? 0 : back.hashCode());
		result = prime * result + ((custom == null) ? 0 : custom.hashCode());
		result = prime * result + ((front == null) ? 0 : front.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}

	public void setBack(VIZCapture back) {
		this.back = back;
	}

	public void setCustom(VIZCapture custom) {
		this.custom = custom;
	}

	public void setFront(VIZCapture front) {
		this.front = front;
	}

	@Override
	public String toString() {
		return "VIZ [back=" + back + ", custom=" + custom + ", front=" + front + ", sessionId=" + sessionId + "]";
	}

}
