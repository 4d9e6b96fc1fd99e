// Stand-in for the host program's API (the program that loads this plug-in is not
// available): only the members the plug-in calls.
package com.belteza.api;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;

import java.util.Dictionary;
import java.util.Hashtable;

public class Api {

    public static final String MENU_PROPERTY = "menu";

    private static WorldWindowGLCanvas worldWindow;

    // The one world window of the program, holding the configured model.
    public static synchronized WorldWindow getWorldWindow() {
        if (worldWindow == null) {
            worldWindow = new WorldWindowGLCanvas();
            worldWindow.setModel((Model) WorldWind.createConfigurationComponent(AVKey.MODEL_CLASS_NAME));
        }
        return worldWindow;
    }

    // The Mapbox access token: system property mapbox.token, else environment variable MAPBOX_TOKEN.
    public static String getMapBoxToken() {
        return System.getProperty("mapbox.token", System.getenv().getOrDefault("MAPBOX_TOKEN", ""));
    }

    // Service properties telling the host which menu a registered tool goes into. What the
    // flag means to the real program is not known here: the stand-in leaves it out.
    public static Dictionary<String, Object> addMenuComponent(String menu, boolean flag) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(MENU_PROPERTY, menu);
        return properties;
    }
}
