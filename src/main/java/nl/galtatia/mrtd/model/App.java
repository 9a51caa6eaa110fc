/*
 * Holds the version, customer name and package name of an app, on top of the timestamp handling it
 * inherits from Timestamped, to which it passes App.class. Equality first defers to the
 * Timestamped comparison and then compares each of the three string fields, treating two nulls as
 * equal. The hash follows the same order so that equal objects get equal hashes. The long
 * constructor runs the no-arg constructor and then stores the timestamp.
 */
package nl.galtatia.mrtd.model;

/**
 * This class represents the data of an app.
 */
public class App extends Timestamped<App> {

    private static final long serialVersionUID = 1L;

    private String appVersion;
    private String customerName;
    private String packageName;

    public App() {
        super(App.class);
    }

    /**
     * See {@link Object#equals(Object)}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The inherited part must match before any app field is compared.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        App other = (App) obj;
        if (appVersion == null) {
            if (other.appVersion != null)
                return false;
        } else if (!appVersion.equals(other.appVersion))
            return false;
        if (customerName == null) {
            if (other.customerName != null)
                return false;
        } else if (!customerName.equals(other.customerName))
            return false;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        return true;
    }

    /**
     * Returns the appVersion
     *
     * @return the appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the customerName
     *
     * @return the customerName
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * Returns the packageName
     *
     * @return the packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * See {@link Object#hashCode()}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeding with the parent's hash mirrors equals, which also checks the parent first. Each
        // null field adds 0 before the next multiply by 31.
        int result = super.hashCode();
        result = prime * result + ((appVersion == null) ? 0 : appVersion.hashCode());
        result = prime * result + ((customerName == null) ? 0 : customerName.hashCode());
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

    /**
     * Set the appVersion
     *
     * @param appVersion
     */
    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Set the customerName
     *
     * @param customerName
     */
    public void setCustomerName(final String customerName) {
        this.customerName = customerName;
    }

    /**
     * Set the packageName
     *
     * @param packageName
     */
    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    /**
     * See {@link Object#toString()}
     */
    @Override
    public String toString() {
        // Only the three app fields appear here, so two objects with different timestamps print
        // the same.
        return "App [appVersion=" + appVersion + ", customerName=" + customerName + ", packageName=" + packageName + "]";
    }

    public App(final long timestamp) {
        // The no-arg constructor runs first so the parent is built with App.class, and only then
        // is the given timestamp set.
        this();
        setTimestamp(timestamp);
    }

}
