/*
 * Shares one SLF4J logger and formats box-drawn log text: a titled header, rows prefixed with a
 * vertical bar, and error messages.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {

    private static final String BOX_RULE = "════════════════════════════════════════════════";

    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    /**
     * Begins and ends with a newline, so rows from boxRow follow directly under the lower rule.
     */
    public static String header(String title) {
        return "\n╔" + BOX_RULE + "\n║ " + title + "\n╠" + BOX_RULE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String error(String message) {
        return "‼️ ERROR: " + message;
    }
}
