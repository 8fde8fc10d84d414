package com.melvotix.vivokeyapp;

/**
 * Names for implants that have none, by their tag (the same tags that pick the list icon).
 */
public class MelvoTixTypes {
    private static boolean isSpark(String tag) {
        return "spark2".equals(tag) || "spark 15".equals(tag);
    }

    public static String defaultImplantName(String tag) {
        return isSpark(tag) ? "MelvoTix Spark" : "MelvoTix";
    }

    public static String defaultImplantNameAsImplant(String tag) {
        return defaultImplantName(tag) + " implant";
    }
}
