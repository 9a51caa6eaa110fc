package nl.galtatia.euedl.lds;

/**
 * A vehicle category of DG1, read from its text "category;date of issue;date of expiry;..." where
 * the dates are "ddMMyyyy" (possibly empty) and the remaining fields hold restriction codes. A
 * missing field gives null.
 */
public class CategoryInfo {

    private final String category;
    private final String doI;
    private final String doE;

    public CategoryInfo(String text) {
        // The limit -1 keeps trailing empty fields: "B;01012020;" gives an empty doE, not null.
        String[] fields = text.split(";", -1);
        // split always yields at least one element, so empty text gives category "".
        this.category = fields[0];
        this.doI = fields.length > 1 ? fields[1] : null;
        this.doE = fields.length > 2 ? fields[2] : null;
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
