// Stand-in for the host program's info panel: a status line in the host window
// naming the layers that are caching data.
package com.belteza.api.ui;

import gov.nasa.worldwind.layers.Layer;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;

public class InfoPanel extends JLabel {

    private static final InfoPanel INSTANCE = new InfoPanel();

    private final Set<String> caching = new LinkedHashSet<>();

    private InfoPanel() {
        super(" ");
    }

    public static InfoPanel getInstance() {
        return INSTANCE;
    }

    public synchronized void setDataCaching(Layer layer, boolean isCaching) {
        if (isCaching) {
            caching.add(layer.getName());
        } else {
            caching.remove(layer.getName());
        }
        setText(caching.isEmpty() ? " " : "Caching: " + String.join(", ", caching));
    }
}
