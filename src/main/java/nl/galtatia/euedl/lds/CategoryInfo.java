package nl.galtatia.euedl.lds;

/**
 * A vehicle category of DG1, read from its text "category;ddMMyyyy issue;ddMMyyyy expiry;...".
 */
public class CategoryInfo {

  private final String category;
  private final String doI;
  private final String doE;

  public CategoryInfo(String text) {
    String[] parts = text.split(";", -1);
    this.category = parts[0];
    this.doI = parts.length > 1 ? parts[1] : null;
    this.doE = parts.length > 2 ? parts[2] : null;
  }

  public String getCategory() {
    return category;
  }

  public String getDoI() {
    return doI;
  }

  public String getDoE() {
    return doE;
  }
}
