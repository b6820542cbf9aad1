package uk.org.nortevel.chorus;

public final class BuildConfig {
    public static final String SERVER = System.getProperty("chorus.server", "https://server.example");
    public static final String APPLICATION_ID = "uk.org.nortevel.chorus";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.2.0";
    public static final int VERSION_CODE = 5;
}
