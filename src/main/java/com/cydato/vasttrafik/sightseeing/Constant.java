/*
 * Holds the application's shared keys and settings as static final fields: preference and locale
 * keys, screen density codes, API identifiers, analytics page paths and waypoint values. Nothing
 * is computed here. Other classes read the values directly, and because these are compile-time
 * constants, Java copies them into the classes that use them.
 */
package com.cydato.vasttrafik.sightseeing;

/**
 * Constant used in application
 */
public class Constant {

    public static final String PREFERENCES = "com.cydato.vasttrafik.sightseeing";
    public static final String WAKELOCK = "wakelock";
    public static final String LOCALE = "locale";
    public static final String LOCALE_EN = "en";
    public static final String LOCALE_SV = "sv";
    public static final String DPI = "dpi";
    /**
     * CurrentRoute.setupScreenSize maps these codes to a station padding: SCREEN_LDPI gives 9,
     * SCREEN_MDPI gives 12, and any other value, SCREEN_HDPI included, gives 18.
     */
    public static final int SCREEN_LDPI = 1;
    public static final int SCREEN_MDPI = 2;
    public static final int SCREEN_HDPI = 3;

    // Api keys and ids
    public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public static final String SMS_TICKET_NUMBER = "YOUR_SMS_TICKET_NUMBER";

    public static final int MAX_TWITTER_LENGTH = 140;
    public static final String TWITTER_TOKEN = "twitter_token_";

    public static final String PREFS_UUID = "uuid";
    public static final String UUID_MSB = "uuid_msb";
    public static final int VT_API_TIMEOUT = 10000;

    // Google Web Analytics
    public static final String START_TOUR = "/TourTab/InTourView";
    public static final String STOP_TOUR = "/TourTab/TourEndedView";
    public static final String WEB_PROPERTY_ID = "YOUR_WEB_PROPERTY_ID";

    // Waypoint
    public static final int WAYPOINT_PROXIMITY = 100;
    public static final String CALLBACK_URL = "sightseeing:///";
}
