/*
 * Converts between the five comparison symbols and their constants: fromName matches the exact
 * symbol text, and getName returns it.
 */
package nl.galtatia.euedl.lds.categories;

public enum Sign {
  LESS_THAN("<"), // 
  LESS_THAN_OR_EQUAL_TO("<="), // 
  EQUAL_TO("="), // 
  GREATER_THAN_OR_EQUAL_TO(">="), // 
  GREATER_THAN(">");

  private String symbol;

  Sign(String symbol) {
    this.symbol = symbol;
  }

  public static Sign fromName(String name) {
    if ("<".equals(name)) {
      return LESS_THAN;
    }
    if ("<=".equals(name)) {
      return LESS_THAN_OR_EQUAL_TO;
    }
    if ("=".equals(name)) {
      return EQUAL_TO;
    }
    if (">=".equals(name)) {
      return GREATER_THAN_OR_EQUAL_TO;
    }
    if (">".equals(name)) {
      return GREATER_THAN;
    }
    // A null or unmatched name, such as "=<" or " <", ends here, since each check calls equals on
    // the literal.
    throw new IllegalArgumentException("Unsupported sign " + name);
  }

  public String getName() {
    return symbol;
  }
}
