package ag.bot.aris;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ag.bot.aris";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 295;
    public static final String VERSION_NAME = "295";
    public static final boolean DEBUG = false;

}
