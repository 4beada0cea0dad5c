/*
 * Holds the product name as a constant and reads the build's version from the jar manifest when
 * asked, falling back to a fixed word when the manifest carries none.
 */
package com.soldelio.u4refurb.data;

/** The product's name and the build's version, from one place. */
public final class AppVersion {

    public static final String PRODUCT_NAME = "JRH Avatar";

    private AppVersion() {}

    /** The version the jar's manifest carries; "dev" for a run from loose classes. */
    public static String version() {
        String v = AppVersion.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
}
