package org.vaadin.patrik.addon;

import com.vaadin.server.AbstractExtension;
import com.vaadin.server.Extension;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Extension for making the popup on ComboBox widget stay
 * relative to the position of the field, even when the field is
 * moved or resized. In practice this means that the popup will
 * move as the field moves.
 * 
 */
public class ComboBoxPopupTracker extends AbstractExtension {
    
    private final ComboBox owner;
    
    /**
     * Attaching in the constructor means every instance is already bound to its ComboBox; owner is
     * kept so remove() detaches from that same box.
     */
    protected ComboBoxPopupTracker(ComboBox cb) {
        owner = cb;
        extend(cb);
    }
    
    /**
     * Remove this extension and stop tracking ComboBox popup.
     */
    @Override
    public void remove() {
        owner.removeExtension(this);
    }
    
    /**
     * Add to a ComboBox, causing it to track the popup position as the field moves or is resized.
     * 
     * @param combo the ComboBox to track
     * @return new ComboBoxPopupTracker instance
     */
    public static ComboBoxPopupTracker track(ComboBox combo) {
        // Each call adds another tracker, even to a box that already has one; only the global
        // methods check for an existing tracker first.
        return new ComboBoxPopupTracker(combo);
    }
    
    /**
     * The UIs tracking globally, kept per UI so that stopping in one leaves the others tracking.
     */
    private static final Set<UI> trackingGlobally = Collections.newSetFromMap(
            Collections.synchronizedMap(new WeakHashMap<UI, Boolean>()));
    
    /**
     * Returns true if global tracking has been started in the current UI following call to {@link #startGlobalTracking()}.
     * @return true if tracking globally
     */
    public static boolean isTrackingGlobally() {
        return trackingGlobally.contains(UI.getCurrent());
    }
    
    /**
     * Find all ComboBox instances in UI and add ComboBoxPopupTracker. Will also find already added ComboBox instances
     * and add extension to them as needed. This method must be called after UI content is composed to avoid 
     * that dynamically added ComboBox fields will not have the popup tracker extension.
     */
    public static void startGlobalTracking() {
        if (!isTrackingGlobally()) {
            // Needs a thread where UI.getCurrent() is set; only components reachable from this
            // UI's content are found.
            UI ui = UI.getCurrent();
            extendComboBoxes(findComboBoxes(ui, null));
            // Set only after the boxes are extended, so the flag stays false if the scan throws.
            trackingGlobally.add(ui);
        }
        else {
            // If already global tracking, find combos and add extension for any ComboBox instances lacking the same.
            updateGlobalTracking();
        }
    }
    
    /**
     * Update global tracking to include currently used ComboBox instances.
     */
    public static void updateGlobalTracking() {
        if (isTrackingGlobally()) {
            extendComboBoxes(findComboBoxes(UI.getCurrent(), null));
        }
    }
    
    /**
     * Disable global tracking for ComboBox instances and remove ComboBoxPopupTracker extension of all
     * ComboBox instances.
     */
    public static void stopGlobalTracking() {
        if (isTrackingGlobally()) {
            UI ui = UI.getCurrent();
            removeExtensionsFromComboBoxes(findComboBoxes(ui, null));
            trackingGlobally.remove(ui);
        }
    }
    

    /**
     * Pass null on the first call. The same set is filled through the recursion, which also drops
     * duplicates. An empty container gives an empty set.
     */
    private static Set<ComboBox> findComboBoxes(HasComponents container, Set<ComboBox> boxes) {
        if (boxes == null) boxes = new HashSet<ComboBox>();
        Iterator<Component> it = container.iterator();
        while (it.hasNext()) {
            Component c = it.next();
            if (c instanceof ComboBox) {
                boxes.add((ComboBox)c);
            }
            else if (c instanceof HasComponents) {
                findComboBoxes((HasComponents)c, boxes);
            }
        }
        return boxes;
    }
    
    /**
     * Add ComboBoxPopupTracker to any ComboBox that is not already tracked.
     * @param boxes the ComboBox instances to extend
     */
    private static void extendComboBoxes(Set<ComboBox> boxes) {
        // The label lets a found tracker skip straight to the next box, so this path never adds a
        // second tracker.
        eachbox:
        for (ComboBox box : boxes) {
            for (Extension e : box.getExtensions()) {
                if (e instanceof ComboBoxPopupTracker) {
                    // This ComboBox already has a tracker
                    continue eachbox;
                }
            }
            ComboBoxPopupTracker.track(box);
        }        
    }

    private static void removeExtensionsFromComboBoxes(Set<ComboBox> boxes) {
        for (ComboBox box : boxes) {
            for (Extension e : box.getExtensions()) {
                if (e instanceof ComboBoxPopupTracker) {
                    // Only the first tracker on each box is removed, and the loop stops right
                    // after remove() changes the box's extensions.
                    e.remove();
                    break;
                }
            }
        }
    }
    
    
}
