/*
 * Holds a QRCodeType, a result string and a QRCodeSource in a serializable value. The constructor
 * and the setters cover only the type and the result, and copy is built from those two getters.
 * equals and hashCode use the same three fields, so equal objects hash alike.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

public class VIZQRCodeSession implements Serializable {

  private static final long serialVersionUID = -1L;

  private QRCodeSource qrCodeSource;
  private QRCodeType qrCodeType;
  private String qrResult;

  public VIZQRCodeSession() {
  }

  public VIZQRCodeSession(QRCodeType qrCodeType, String qrResult) {
    this.qrCodeType = qrCodeType;
    this.qrResult = qrResult;
  }

  VIZQRCodeSession copy() {
    return new VIZQRCodeSession(getQRCodeType(), getQRResult());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    VIZQRCodeSession that = (VIZQRCodeSession) o;
    // The two enum fields are compared by identity, which works because enum constants are
    // singletons; Objects.equals treats two null results as equal.
    return qrCodeType == that.qrCodeType
        && qrCodeSource == that.qrCodeSource
        && Objects.equals(qrResult, that.qrResult);
  }

  public QRCodeSource getQRCodeSource() {
    return qrCodeSource;
  }

  public QRCodeType getQRCodeType() {
    return qrCodeType;
  }

  public String getQRResult() {
    return qrResult;
  }

  @Override
  public int hashCode() {
    return Objects.hash(qrCodeType, qrCodeSource, qrResult);
  }

  public void setQRCodeType(QRCodeType qrCodeType) {
    this.qrCodeType = qrCodeType;
  }


  public void setQRResult(String qrResult) {
    this.qrResult = qrResult;
  }

  @Override
  public String toString() {
    return "VIZQRCodeSession" +
        "{" +
        "qrCodeType=" + qrCodeType +
        ", qrResult='" + qrResult + '\'' +
        ", qrCodeSource=" + qrCodeSource +
        '}';
  }
}
