/*
 * Pairs two APICall records, one for the document-info call and one for the device-info call, in a
 * serializable container. Equality and hashing delegate to APICall's own equals and hashCode, with
 * a null field equal only to null. Instances are built through the constructor, the of shorthand
 * or the no-argument constructor plus setters.
 */
package nl.galtatia.mrtd.model.api;

import java.io.Serializable;

public class Metadata implements Serializable {
  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 599216L;

  private APICall getDocumentInfo; /* getDocumentInfo timeout & duration */
  private APICall getDeviceInfo;   /* getDeviceInfo timeout & duration */

  public static Metadata of(APICall getDocumentInfo, APICall getDeviceInfo) {
    return new Metadata(getDocumentInfo, getDeviceInfo);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Metadata metadata = (Metadata) o;

    // Delegates to APICall.equals, so two containers match when both calls carry equal duration
    // and timeout values.
    if (getDocumentInfo != null ? !getDocumentInfo.equals(metadata.getDocumentInfo) : metadata.getDocumentInfo != null)
      return false;
    return getDeviceInfo != null ? getDeviceInfo.equals(metadata.getDeviceInfo) : metadata.getDeviceInfo == null;
  }

  public APICall getGetDeviceInfo() {
    return getDeviceInfo;
  }

  public APICall getGetDocumentInfo() {
    return getDocumentInfo;
  }

  @Override
  public int hashCode() {
    // Combines as 31 * h(documentInfo) + h(deviceInfo) with null as 0, so if only device info is
    // set, the result is that record's own hash.
    int result = getDocumentInfo != null ? getDocumentInfo.hashCode() : 0;
    result = 31 * result + (getDeviceInfo != null ? getDeviceInfo.hashCode() : 0);
    return result;
  }

  public void setGetDeviceInfo(APICall getDeviceInfo) {
    this.getDeviceInfo = getDeviceInfo;
  }

  public void setGetDocumentInfo(APICall getDocumentInfo) {
    this.getDocumentInfo = getDocumentInfo;
  }

  /**
   * Leaves both records null until the setters are called.
   */
  public Metadata() {
  }

  /**
   * Stores the given references directly; the APICall objects are shared, not duplicated.
   */
  public Metadata(APICall getDocumentInfo, APICall getDeviceInfo) {
    this.getDocumentInfo = getDocumentInfo;
    this.getDeviceInfo   = getDeviceInfo;
  }

  @Override
  public String toString() {
    return "Metadata{" +
        "getDocumentInfo="
        + getDocumentInfo + ", getDeviceInfo=" + getDeviceInfo + '}';
  }
}
