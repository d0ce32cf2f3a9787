package base.util.license;

import app.boot.Kernel;

/**
 * Tells whether the program runs under an accepted licence.
 */
public class Licensing {
    private static Licensing instance;

    public static synchronized Licensing getInstance() {
        if (instance == null) {
            instance = new Licensing();
        }
        return instance;
    }

    /** True only when the licence was accepted at the current version. */
    public boolean isLicensed() {
        return Kernel.getInstance().licenseState() == Kernel.LICENSE_ACCEPTED;
    }
}
