/*
 * Request codes, the save folder, intent extra keys and a file name, shared among the app's
 * classes as compile-time constants.
 */
package com.drarinix.mirrorphotoeditor;

public class StaticVars
{
    public static final int MAIN_REQUEST = 100, REQUEST_IMAGE = 101, REQUEST_CAPTURE = 103, PERMISSION_REQUEST_CODE = 102, PERMISSION_REQUEST_CAPTURE_CODE = 104;
    public static final String FOLDER = "/MirrorPhotos", FILE = "temp.jpeg", INDEX_EXTRA = "index", PATHS_EXTRA = "paths";
    public static final int DELETE_RESULT = 101;
}
