package finance.dsf.widget;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "finance.dsf.widget";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.9";
    public static final int VERSION_CODE = 12;
}
