/*
 * Gathers the media store column names for id, display name, MIME type, size, date added, date
 * taken, width, height and duration, plus an SDK level held as PARTIAL_ACCESS_SDK.
 */
package com.lorradex.schoolschedule;

public final class MediaConstants {
    private static final String COL_ID = "_id";
    private static final String COL_NAME = "_display_name";
    private static final String COL_MIME = "mime_type";
    private static final String COL_SIZE = "_size";
    private static final String COL_ADDED = "date_added";
    private static final String COL_TAKEN = "datetaken";
    private static final String COL_WIDTH = "width";
    private static final String COL_HEIGHT = "height";
    private static final String COL_DURATION = "duration";
    private static final int PARTIAL_ACCESS_SDK = 34;
}
