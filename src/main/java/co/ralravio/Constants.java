/*
 * Holds the two portal base URLs that the region check picks between, and the FileProvider
 * authority used for APK install URIs.
 */
package co.ralravio;

public class Constants {
    public final static String HK_URL = "https://m.hk-portal.example";
    public final static String MAINLAND_URL = "https://m.mainland-portal.example";

    public static String FILE_PROVIDER_AUTHORITY = "com.tcv.ralravio.fileprovider";
}
