/*
 * Checks the static tracking calls of ComboBoxPopupTracker by counting the tracker extensions on
 * each box. The UI's content holds one box directly and one inside a Panel's layout. setUp builds
 * that tree and makes its UI the current one, and tearDown clears the current UI so no test sees
 * another's. The tests switch UI.setCurrent between two UIs to model separate users, and expect
 * the global calls to act only on the current one.
 */
package org.vaadin.patrik.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.server.Extension;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tracking calls on a UI with a box in its content and one nested in a Panel.
 */
public class ComboBoxPopupTrackerTest {

    private final ComboBox top = new ComboBox();
    private final ComboBox nested = new ComboBox();
    private final VerticalLayout content = new VerticalLayout();

    @Before
    public void setUp() {
        // The Panel wraps a HorizontalLayout, so the nested box sits two containers below the
        // content, where global tracking is still expected to reach it.
        content.addComponents(top, new Panel(new HorizontalLayout(nested)));
        show(content);
    }

    /**
     * The UI gets an empty init because no request runs in these tests; it is returned so a test
     * can switch back to it later.
     */
    private static UI show(VerticalLayout content) {
        UI ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        ui.setContent(content);
        UI.setCurrent(ui);
        return ui;
    }

    @After
    public void tearDown() {
        UI.setCurrent(null);
    }

    /**
     * Counts rather than checks for presence, so a duplicate tracker would show up as 2.
     */
    private static int trackers(ComboBox box) {
        int count = 0;
        for (Extension e : box.getExtensions()) {
            if (e instanceof ComboBoxPopupTracker) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void trackAddsTrackerThatRemoveDetaches() {
        ComboBoxPopupTracker tracker = ComboBoxPopupTracker.track(top);
        assertTrue(top.getExtensions().contains(tracker));
        tracker.remove();
        assertEquals(0, trackers(top));
    }

    @Test
    public void globalTrackingGivesEachBoxOneTrackerUntilStopped() {
        // top already has a tracker from track, so the count of 1 below shows that global tracking
        // does not add a second one.
        ComboBoxPopupTracker.track(top);
        ComboBoxPopupTracker.startGlobalTracking();
        assertTrue(ComboBoxPopupTracker.isTrackingGlobally());
        assertEquals(1, trackers(top));
        assertEquals(1, trackers(nested));

        ComboBox later = new ComboBox();
        content.addComponent(new VerticalLayout(later));
        // A box added after starting gets nothing until updateGlobalTracking runs.
        assertEquals(0, trackers(later));
        ComboBoxPopupTracker.updateGlobalTracking();
        assertEquals(1, trackers(later));

        // Starting again while tracking updates
        ComboBox another = new ComboBox();
        content.addComponent(another);
        ComboBoxPopupTracker.startGlobalTracking();
        assertEquals(1, trackers(another));
        assertEquals(1, trackers(later));

        // Another user's UI keeps tracking after this one stops
        UI first = UI.getCurrent();
        VerticalLayout other = new VerticalLayout();
        UI second = show(other);
        ComboBoxPopupTracker.startGlobalTracking();
        UI.setCurrent(first);
        ComboBoxPopupTracker.stopGlobalTracking();
        assertFalse(ComboBoxPopupTracker.isTrackingGlobally());
        // Every tracker in the first UI is expected gone, including the one top got from track
        // before global tracking began.
        for (ComboBox box : new ComboBox[] { top, nested, later, another }) {
            assertEquals(0, trackers(box));
        }
        UI.setCurrent(second);
        assertTrue(ComboBoxPopupTracker.isTrackingGlobally());
        // later lost its tracker when the first UI stopped; moving it into the second UI and
        // updating there gives it one again.
        other.addComponent(later);
        ComboBoxPopupTracker.updateGlobalTracking();
        assertEquals(1, trackers(later));
    }

    @Test
    public void updateAndStopChangeNothingWhileNotTrackingGlobally() {
        // Without global tracking, update must add no trackers and stop must not remove the one
        // that track added.
        ComboBoxPopupTracker.track(top);
        ComboBoxPopupTracker.updateGlobalTracking();
        assertEquals(0, trackers(nested));
        ComboBoxPopupTracker.stopGlobalTracking();
        assertEquals(1, trackers(top));
        assertFalse(ComboBoxPopupTracker.isTrackingGlobally());
    }
}
