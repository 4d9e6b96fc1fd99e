// Stand-in for the host program's layout constants: the menu names the plug-in uses.
package com.belteza.api.ui.helpers;

public class LayoutHelper {

    public static final String MENU_OVERLAYS = "Overlays";
}
