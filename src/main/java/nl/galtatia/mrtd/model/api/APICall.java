/*
 * Holds the measured duration and the timeout flag of one API call as a serializable value object.
 * Either field may be null, and equals and hashCode handle null, so two instances with the same
 * pair match as keys in sets and maps.
 */
package nl.galtatia.mrtd.model.api;

import java.io.Serializable;

public class APICall implements Serializable {
  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 532214L;

  private Long    duration;
  private Boolean timeout;

  public static APICall of(Long duration, Boolean timeout) {
    return new APICall(duration, timeout);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    APICall apiCall = (APICall)o;

    // Null durations are equal only to each other; a non-null duration compares by Long.equals.
    if (duration != null ? ! duration.equals(apiCall.duration) : apiCall.duration != null) return false;
    return timeout != null ? timeout.equals(apiCall.timeout) : apiCall.timeout == null;
  }

  public Long getDuration() {
    return duration;
  }

  public Boolean getTimeout() {
    return timeout;
  }

  @Override
  public int hashCode() {
    // Null fields hash as 0; an instance with both fields null hashes to 0.
    int result = duration != null ? duration.hashCode() : 0;
    result = 31 * result + (timeout != null ? timeout.hashCode() : 0);
    return result;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  public void setTimeout(Boolean timeout) {
    this.timeout = timeout;
  }

  /**
   * Leaves both fields null until the setters are called.
   */
  public APICall() {
  }

  private APICall(Long duration, Boolean timeout) {
    this.duration = duration;
    this.timeout  = timeout;
  }

  @Override
  public String toString() {
    return "APICall{" +
        "duration="
        + duration + ", timeout=" + timeout + '}';
  }
}
