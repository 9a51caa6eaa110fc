/*
 * Holds one driving category with its issue and expiry dates, each date in three forms, all set
 * once by the constructor since there are no setters. Equality and hashing use only the category
 * and the two raw date strings, so the Date and interpreted fields never affect whether two
 * instances are equal.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Date;

public class CategoryInfo implements Serializable {

  private static final long serialVersionUID = 1902723249617253003L;

  private String drivingCategory;
  private String dateOfIssuance;
  /**
   * The getter returns this same Date object as passed to the constructor, not a copy.
   */
  private Date fullDateOfIssuance;
  private String interpretedDateOfIssuance;
  private String dateOfExpiry;
  private Date fullDateOfExpiry;
  private String interpretedDateOfExpiry;

  public CategoryInfo(String drivingCategory, String dateOfIssuance, Date fullDateOfIssuance, String interpretedDateOfIssuance, String dateOfExpiry, Date fullDateOfExpiry, String interpretedDateOfExpiry) {
    this.drivingCategory = drivingCategory;
    this.dateOfIssuance = dateOfIssuance;
    this.fullDateOfIssuance = fullDateOfIssuance;
    this.interpretedDateOfIssuance = interpretedDateOfIssuance;
    this.dateOfExpiry = dateOfExpiry;
    this.fullDateOfExpiry = fullDateOfExpiry;
    this.interpretedDateOfExpiry = interpretedDateOfExpiry;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    CategoryInfo other = (CategoryInfo) obj;
    // Each string field is compared null-safely: two nulls count as equal, while a null and a
    // non-null do not.
    if (dateOfExpiry == null) {
      if (other.dateOfExpiry != null) {
        return false;
      }
    } else if (!dateOfExpiry.equals(other.dateOfExpiry)) {
      return false;
    }
    if (dateOfIssuance == null) {
      if (other.dateOfIssuance != null) {
        return false;
      }
    } else if (!dateOfIssuance.equals(other.dateOfIssuance)) {
      return false;
    }
    if (drivingCategory == null) {
      if (other.drivingCategory != null) {
        return false;
      }
    } else if (!drivingCategory.equals(other.drivingCategory)) {
      return false;
    }
    return true;
  }

  public String getDateOfExpiry() {
    return dateOfExpiry;
  }

  public String getDateOfIssuance() {
    return dateOfIssuance;
  }

  public String getDrivingCategory() {
    return drivingCategory;
  }

  public Date getFullDateOfExpiry() {
    return fullDateOfExpiry;
  }

  public Date getFullDateOfIssuance() {
    return fullDateOfIssuance;
  }

  public String getInterpretedDateOfExpiry() {
    return interpretedDateOfExpiry;
  }

  public String getInterpretedDateOfIssuance() {
    return interpretedDateOfIssuance;
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    // Uses the same three fields as equals, so instances that differ only in their Date or
    // interpreted fields hash alike.
    result = prime * result + ((dateOfExpiry == null) ? 0 : dateOfExpiry.hashCode());
    result = prime * result + ((dateOfIssuance == null) ? 0 : dateOfIssuance.hashCode());
    result = prime * result + ((drivingCategory == null) ? 0 : drivingCategory.hashCode());
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CategoryInfo [");
    // Only non-null fields are printed. With only the category "B" set the result is "CategoryInfo
    // [drivingCategory=B, ]", and with all three null it is "CategoryInfo []".
    if (drivingCategory != null) {
      builder.append("drivingCategory=");
      builder.append(drivingCategory);
      builder.append(", ");
    }
    if (dateOfIssuance != null) {
      builder.append("dateOfIssuance=");
      builder.append(dateOfIssuance);
      builder.append(", ");
    }
    if (dateOfExpiry != null) {
      builder.append("dateOfExpiry=");
      builder.append(dateOfExpiry);
    }
    builder.append("]");
    return builder.toString();
  }
}
