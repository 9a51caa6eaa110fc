package nl.galtatia.nfcjmrtd;

public final class BuildConfig {
  public static final String NAME = null;
  public static final String licenseExpiry = "2026-08-01";
}
