package com.common.app.config;

/** Stand-in for the common library's app settings; only the migration help link is read. */
public class AppConstants {
    /** Page with the video that shows how to move the data to a new phone. */
    public static final String MIGRATE_VIDEO_URL = "https://help.example/migrate/video.html";
}
