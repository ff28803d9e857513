/*
 * Holds the app's storage paths and webservice endpoint URLs as static strings, each built by
 * joining a base with folder or path segments.
 */
package com.ixberel.mazanneh;

import android.os.Environment;

public class AppConfig
{
    public static final String storageRoot      = Environment.getExternalStorageDirectory().getPath();
    public static String appFolderName          = "/." + "Mazanneh" + "/";
    public static String resourcesFolderName    = "resources" + "/";

    /**
     * Derived fields are computed once, at class load, from the fields declared above them, so
     * reassigning appFolderName or serverUrl later does not change these joined paths.
     */
    public static String appDirectory           = storageRoot+appFolderName;
    public static String resourcesDirectory     = appDirectory+resourcesFolderName;

    public static String preferencesName        = "preferences";

    //**********************************************************************************************
    //Webservice
    public static String serverUrl              = "http://rates-service.example/";
    public static String packageName            = "com.ixberel.cocurate";
    public static String webserviceUrl          = serverUrl+"webservice/";
    public static String deviceUrl              = webserviceUrl+"device";
    public static String ratesUrl               = webserviceUrl+"rates";
    public static String adsUrl                 = webserviceUrl+"ads";
    public static String lastVersionUrl         = webserviceUrl+"lastVersion";
}
