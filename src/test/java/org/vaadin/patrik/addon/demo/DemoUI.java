/*
 * A demo UI with one box tracked on its own, one untracked, check boxes that switch single and
 * global tracking, and a button that adds boxes. The tracker field keeps the latest single tracker
 * so the check box can remove it. Global tracking goes through the static calls. The box ids are
 * what the browser test looks up.
 */
package org.vaadin.patrik.addon.demo;

import com.vaadin.annotations.Theme;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.annotations.Widgetset;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;

import javax.servlet.annotation.WebServlet;

import org.vaadin.patrik.addon.ComboBoxPopupTracker;

/**
 * The example: open a popup, then move or resize its field.
 */
@Theme("valo")
@Widgetset("org.vaadin.patrik.addon.WidgetSet")
public class DemoUI extends UI {

    /**
     * Serves this UI.
     */
    @WebServlet("/*")
    @VaadinServletConfiguration(ui = DemoUI.class, productionMode = false)
    public static class Servlet extends VaadinServlet {
    }

    /**
     * Replaced each time the first check box is ticked again, so remove targets the newest
     * tracker.
     */
    private ComboBoxPopupTracker tracker;

    @Override
    protected void init(VaadinRequest request) {
        VerticalLayout layout = new VerticalLayout();
        ComboBox tracked = box("tracked");
        tracker = ComboBoxPopupTracker.track(tracked);
        CheckBox tracking = new CheckBox("Track the first box", true);
        tracking.addValueChangeListener(e -> {
            if (tracking.getValue()) {
                tracker = ComboBoxPopupTracker.track(tracked);
            } else {
                tracker.remove();
            }
        });
        // Starts from the current global state rather than assuming it is off.
        CheckBox global = new CheckBox("Track all boxes", ComboBoxPopupTracker.isTrackingGlobally());
        global.addValueChangeListener(e -> {
            if (global.getValue()) {
                ComboBoxPopupTracker.startGlobalTracking();
            } else {
                // Stopping removes the first box's tracker too
                tracking.setValue(false);
                ComboBoxPopupTracker.stopGlobalTracking();
            }
        });
        Button add = new Button("Add a box", e -> {
            // The id comes from the component count, e.g. box5 while five components are present;
            // updating then gives the new box a tracker when global tracking is on.
            layout.addComponent(box("box" + layout.getComponentCount()));
            ComboBoxPopupTracker.updateGlobalTracking();
        });
        layout.addComponents(tracked, tracking, box("untracked"), global, add);
        setContent(layout);
    }

    private static ComboBox box(String id) {
        // The id equals the caption so tests can find the field by #id.
        ComboBox box = new ComboBox(id, Arrays.asList("One", "Two", "Three", "Four"));
        box.setId(id);
        return box;
    }
}
