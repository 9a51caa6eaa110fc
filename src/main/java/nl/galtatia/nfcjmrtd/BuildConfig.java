package nl.galtatia.nfcjmrtd;

public final class BuildConfig {
  public static final String NAME = null;
}
