package in.mellavo.common;

/**
 * Both methods are no-ops and ignore the package name.
 */
public class PSDTXPromoInstalls {

    public static void cancelTask(String pn) {

    }

    public static void attemptInstall(String pn) {
    }
}
