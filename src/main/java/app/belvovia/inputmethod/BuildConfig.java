package app.belvovia.inputmethod;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.belvovia.inputmethod";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 304;
    public static final String VERSION_NAME = "0.3.4";
}
