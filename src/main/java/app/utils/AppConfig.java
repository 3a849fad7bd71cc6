/*
 * Holds the server path, read once from preferences on first class use, and a mutable debug flag.
 */
package app.utils;

public class AppConfig {
    public static final String serverPath = PrefsHelper.getInstance().getString("ServerPath");
    public static boolean debugMode = false;
}
