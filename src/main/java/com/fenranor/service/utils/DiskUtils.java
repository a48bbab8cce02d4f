/*
 * Resolves the install home from the CFXHOME system property, falling back to the environment
 * variable, and derives the conf and services paths from it, alongside helpers to load a
 * properties file, test for a ':' path separator and create directories.
 */
package com.fenranor.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DiskUtils {

    private final static String FS = File.separator;
    private final static String CFXHOME = "CFXHOME";

    public static String getCFXHome() {
        // The property wins; if neither is set this returns null and getCFXConfDir yields
        // "null/conf" on Unix.
        return System.getProperty("CFXHOME", System.getenv(CFXHOME));

    }

    public static String getCFXConfDir() {
        return getCFXHome() + FS + "conf";
    }

    public static String getServicesRootPath() {
        return getCFXHome() + FS + "services";
    }



    public static Properties loadPropertiesFromFile(String propertiesPath) throws IOException
    {
        Properties p = new Properties();

        // The stream is closed even if load fails; a missing file surfaces as an IOException.
        try (InputStream inStream = new FileInputStream(propertiesPath)) {
            p.load(inStream);
        }

        return p;
    }


    public static boolean isLinux() {
        // True wherever the path separator is ':'; Windows uses ';'.
        if (File.pathSeparator.equals(":")) {
            return true;
        }
        return false;
    }


    public static File _createDirIfNotExisting(String path)
    {
        File dir = new File(path);
        if (!dir.exists())
        {
            // The mkdirs result is not checked, so the returned File may not exist.
            dir.mkdirs();
        }
        return dir;
    }
}
