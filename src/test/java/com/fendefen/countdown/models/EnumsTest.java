/*
 * Checks that the display and heading mode labels in the string arrays agree both ways with the
 * Enums parse and name methods, and that unknown labels fall back to defaults.
 */
package com.fendefen.countdown.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fendefen.countdown.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class EnumsTest {
    @Test
    public void everyLabelMapsToItsOwnModeAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        String[] labels = context.getResources().getStringArray(R.array.display_modes);
        HashSet<Enums.DisplayMode> seen = new HashSet<>();
        for (String label : labels) {
            Enums.DisplayMode mode = Enums.parseDisplayMode(context, label);
            seen.add(mode);
            assertEquals(label, Enums.displayModeName(context, mode));
        }
        // Every label round-trips, and the number of distinct modes equals the enum size, so each
        // mode has its own label.
        assertEquals(Enums.DisplayMode.values().length, seen.size());
        assertEquals(Enums.DisplayMode.Total_Days, Enums.parseDisplayMode(context, labels[1]));
        // A label not in the array parses to Summary; for heading modes the fallback is EventName.
        assertEquals(Enums.DisplayMode.Summary, Enums.parseDisplayMode(context, "unknown"));

        for (String label : context.getResources().getStringArray(R.array.heading_modes)) {
            assertEquals(label, Enums.headingModeName(context, Enums.parseHeadingMode(context, label)));
        }
        assertEquals(Enums.HeadingMode.EventName, Enums.parseHeadingMode(context, "unknown"));
    }
}
