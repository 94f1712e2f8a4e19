package uni.app.UNIA25852D;

public final class BuildConfig {
  public static final String APPLICATION_ID = "uni.app.UNIA25852D";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "41323538353244";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.21";
}
