// Stand-in for the program that loads this plug-in (it is not available): a window with
// the world window and a menu bar, an embedded OSGi framework that starts the plug-in
// jar, and each registered tool as a check-box item in the menu its properties name.
package com.belteza.host;

import com.belteza.api.Api;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.InfoPanel;

import gov.nasa.worldwind.util.StatusBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class Host {

    // The host's packages that the plug-in imports, exported by the system bundle.
    private static final String SYSTEM_PACKAGES = "com.belteza.api,com.belteza.api.data,com.belteza.api.ui,"
            + "com.belteza.api.ui.helpers,"
            + "gov.nasa.worldwind;gov.nasa.worldwind.avlist;gov.nasa.worldwind.cache;gov.nasa.worldwind.geom;gov.nasa.worldwind.globes;"
            + "gov.nasa.worldwind.layers;gov.nasa.worldwind.layers.mercator;gov.nasa.worldwind.retrieve;"
            + "gov.nasa.worldwind.terrain;gov.nasa.worldwind.util;version=2.2.0";

    public static void main(String[] args) throws Exception {
        MapboxStandIn.start();
        JMenuBar menuBar = new JMenuBar();
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Globe (host stand-in)");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setJMenuBar(menuBar);
            frame.add((Component) Api.getWorldWindow(), BorderLayout.CENTER);
            // The status bar shows the place and height under the cursor.
            StatusBar statusBar = new StatusBar();
            statusBar.setEventSource(Api.getWorldWindow());
            statusBar.add(InfoPanel.getInstance());
            frame.add(statusBar, BorderLayout.SOUTH);
            frame.setSize(1024, 768);
            frame.setVisible(true);
        });
        BundleContext context = framework().getBundleContext();
        context.installBundle(new File(args[0]).toURI().toString()).start();
        List<ServiceReference<ToolInterface>> references = new ArrayList<>(context.getServiceReferences(ToolInterface.class, null));
        references.sort(Collections.reverseOrder()); // in the order of registration
        for (ServiceReference<ToolInterface> reference : references) {
            ToolInterface tool = context.getService(reference);
            String menuName = (String) reference.getProperty(Api.MENU_PROPERTY);
            SwingUtilities.invokeLater(() -> addTool(menuBar, menuName, tool));
        }
    }

    // A started framework whose system bundle exports the host's packages.
    public static Framework framework() throws Exception {
        Framework framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES,
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                // Felix's own URL handlers would bypass the route to the Mapbox stand-in.
                "felix.service.urlhandlers", "false"));
        framework.start();
        return framework;
    }

    private static void addTool(JMenuBar menuBar, String menuName, ToolInterface tool) {
        JMenu menu = null;
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            if (menuBar.getMenu(i).getText().equals(menuName)) {
                menu = menuBar.getMenu(i);
            }
        }
        if (menu == null) {
            menu = menuBar.add(new JMenu(menuName));
        }
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(tool.getToolName(), tool.getIcon(), tool.getActive());
        item.addActionListener(event -> {
            tool.setActive(item.isSelected());
            Api.getWorldWindow().redraw();
        });
        menu.add(item);
        menuBar.revalidate();
    }
}
