/*
 * Records one visual capture attempt: the request, the page configurations allowed for it, the
 * result and how it completed (SUCCESS, CANCELLED or FAILURE). It also holds a failure cause and a
 * cancelledAfter value. Nothing here ties those two values to the completion state, so any
 * combination can be stored. It is a plain serializable bean whose equals and hashCode cover all
 * six fields, which VIZ equality relies on.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.List;

public class VIZCapture implements Serializable {

	private static final long serialVersionUID = 5261342L;

	public enum Completion {
		SUCCESS, CANCELLED, FAILURE
	};

	private VIZCaptureRequest request;
	private List<String> allowedPageConfigurations;
	private VIZCaptureResult result;
	private Completion completion;
	private String failureCause;
	/**
	 * Nullable; an unset value is null rather than 0, and equality treats null as distinct from
	 * any number.
	 */
	private Long cancelledAfter;

	public VIZCapture() {
	}

	/**
	 * Assigns every argument as given. The list is kept by reference, so later changes the caller
	 * makes to it show through here and in equals.
	 */
	public VIZCapture(
			final VIZCaptureRequest request,
			final List<String> allowedPageConfigurations,
			final VIZCaptureResult result,
			final Completion completion,
			final String failureCause,
			final Long cancelledAfter) {
		super();
		this.request = request;
		this.allowedPageConfigurations = allowedPageConfigurations;
		this.result = result;
		this.completion = completion;
		this.failureCause = failureCause;
		this.cancelledAfter = cancelledAfter;
	}

	/**
	 * Factory
	 */
	public static VIZCapture of(
		final VIZCaptureRequest request,
		final List<String> allowedPageConfigurations,
		final VIZCaptureResult result,
		final Completion completion,
		final String failureCause,
		final Long cancelledAfter) {
			
		// Delegates to the six-argument constructor with the arguments in the same order.
		return new VIZCapture(request,
			allowedPageConfigurations,
			result,
			completion,
			failureCause,
			cancelledAfter
		);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VIZCapture other = (VIZCapture) obj;
		// List equality follows the List contract, same size and equal elements in the same order,
		// so a reordered list of the same configurations makes the captures unequal.
		if (allowedPageConfigurations == null) {
			if (other.allowedPageConfigurations != null)
				return false;
		} else if (!allowedPageConfigurations.equals(other.allowedPageConfigurations))
			return false;
		if (cancelledAfter == null) {
			if (other.cancelledAfter != null)
				return false;
		} else if (!cancelledAfter.equals(other.cancelledAfter))
			return false;
		// Enum constants are singletons, so reference comparison is enough here, and two null
		// completions compare equal.
		if (completion != other.completion)
			return false;
		if (failureCause == null) {
			if (other.failureCause != null)
				return false;
		} else if (!failureCause.equals(other.failureCause))
			return false;
		if (request == null) {
			if (other.request != null)
				return false;
		} else if (!request.equals(other.request))
			return false;
		if (result == null) {
			if (other.result != null)
				return false;
		} else if (!result.equals(other.result))
			return false;
		return true;
	}

	public List<String> getAllowedPageConfigurations() {
		return allowedPageConfigurations;
	}

	public Long getCancelledAfter() {
		return cancelledAfter;
	}

	public Completion getCompletion() {
		return completion;
	}

	public String getFailureCause() {
		return failureCause;
	}

	public VIZCaptureRequest getRequest() {
		return request;
	}

	public VIZCaptureResult getResult() {
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The local named result shadows the field, which is why the last line reads this.result.
		int result = 1;
		result = prime * result + ((allowedPageConfigurations == null) ? 0 : allowedPageConfigurations.hashCode());
		result = prime * result + ((cancelledAfter == null) ? 0 : cancelledAfter.hashCode());
		// Enum hashCode is identity-based, so this value can differ between JVM runs; equal
		// captures still hash alike within one run.
		result = prime * result + ((completion == null) ? 0 : completion.hashCode());
		result = prime * result + ((failureCause == null) ? 0 : failureCause.hashCode());
		result = prime * result + ((request == null) ? 0 : request.hashCode());
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	public void setAllowedPageConfigurations(List<String> allowedPageConfigurations) {
		this.allowedPageConfigurations = allowedPageConfigurations;
	}

	public void setCancelledAfter(Long cancelledAfter) {
		this.cancelledAfter = cancelledAfter;
	}

	public void setCompletion(Completion completion) {
		this.completion = completion;
	}

	public void setFailureCause(String failureCause) {
		this.failureCause = failureCause;
	}

	public void setRequest(VIZCaptureRequest request) {
		this.request = request;
	}

	public void setResult(VIZCaptureResult result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "VIZCapture [allowedPageConfigurations=" + allowedPageConfigurations + ", cancelledAfter="
				+ cancelledAfter + ", completion=" + completion + ", failureCause=" + failureCause + ", request="
				+ request + ", result=" + result + "]";
	}
}
