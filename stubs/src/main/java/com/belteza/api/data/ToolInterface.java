// Stand-in for the host program's tool type: exactly the methods the plug-in's tools override.
package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

public interface ToolInterface {

    String getToolName();

    String getEnglishToolName();

    boolean isToggle();

    boolean isExclusive();

    boolean getActive();

    void setActive(boolean newValue);

    void addPropertyChangeListener(PropertyChangeListener listener);

    Icon getIcon();

    String getLicense();

    List<ToolInterface> getSubTools();
}
