package org.vaadin.patrik.addon.client;

import com.google.gwt.animation.client.AnimationScheduler;
import com.google.gwt.core.client.Scheduler;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.ServerConnector;
import com.vaadin.client.extensions.AbstractExtensionConnector;
import com.vaadin.client.ui.VFilterSelect;
import com.vaadin.shared.ui.Connect;

import org.vaadin.patrik.addon.ComboBoxPopupTracker;

/**
 * Binds this connector to the server extension, so each extended ComboBox gets its own instance.
 */
@Connect(ComboBoxPopupTracker.class)
public class ComboBoxPopupTrackerConnector extends AbstractExtensionConnector {
    
    private VFilterSelect combobox;
    private VFilterSelect.SuggestionPopup popup;
    private boolean registered = true;
    private boolean trackerActive = false;
    
    @Override
    protected void extend(ServerConnector target) {
        // The ComboBox widget;
        combobox = (VFilterSelect)((ComponentConnector)target).getWidget();
        
        // The popup panel is created on-demand by VFilterSelect
        popup = combobox.suggestionPopup;
        
        // VFilterSelect does not notify when the popup is shown or hidden,
        // so we need to poll for this.
        Scheduler.get().scheduleFixedPeriod(new Scheduler.RepeatingCommand() {
            // Remembers the last visibility seen, so start and stop run only when the popup
            // appears or disappears.
            boolean active = false;
            @Override
            public boolean execute() {
                // All we have to do here is start or stop tracker when state changes.
                // The tracker will do all the actual work for us.
                if (popup.isShowing() && !active) {
                    startTracking();
                    active = true;
                }
                // The popup is not showing - stop tracking.
                if (!popup.isShowing() && active) {
                    stopTracking();
                    active = false;
                }
                // Will be negated should this extension be unregistered
                return registered;
            }
        }, 160); // Every 10th frame (1000/60 * 10 = ~160ms)
    }
    
    @Override
    public void onUnregister() {
        // The poll sees false on its next run and stops repeating. Clearing trackerActive ends the
        // frame loop after the frame now pending.
        registered = false;
        trackerActive = false;
        super.onUnregister();
    }

    /**
     * Track changes in ComboBox layout. Synchronize popup position.
     */
    private AnimationScheduler.AnimationCallback tracker = new AnimationScheduler.AnimationCallback() {
        @Override
        public void execute(double timestamp) {
            int top = combobox.getAbsoluteTop();
            int left = combobox.getAbsoluteLeft();
            
            if (top != boxTop || left != boxLeft) {
                // Only update popup if ComboBox layout has changed.
                boxTop = top;
                boxLeft = left;
                // The offset is kept fixed. With the box at top 100 and the popup at 122, the
                // delta is 22; if the box moves to 150, the popup goes to 172.
                popup.setPopupPosition(left + popupLeftDelta, top + popupTopDelta);
            }

            if (trackerActive)
                // this will loop only as long as the ComboBox popup is visible due to how
                // we stop tracking when the popup is hidden
                AnimationScheduler.get().requestAnimationFrame(tracker);
        }
    };
    
    // Cached geometry.
    private int boxTop;
    private int boxLeft;
    private int popupTopDelta;
    private int popupLeftDelta;
    
    private void startTracking() {
        trackerActive = true;
        boxTop = combobox.getAbsoluteTop();
        boxLeft = combobox.getAbsoluteLeft();
        // Offsets are measured once, while the popup is showing. Later changes to where the popup
        // sits relative to the box are not picked up.
        popupTopDelta = popup.getAbsoluteTop() - boxTop;
        popupLeftDelta = popup.getAbsoluteLeft() - boxLeft;
        AnimationScheduler.get().requestAnimationFrame(tracker);
    }
    
    private void stopTracking() {
        trackerActive = false;
    }
    
}
