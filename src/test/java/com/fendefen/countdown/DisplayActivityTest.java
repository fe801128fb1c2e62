/*
 * Tests an entry's background screen: preset and uploaded images, the filter page, and the toolbar
 * menu that follows the chosen tab. open() reaches the screen as a user does, through the entry's
 * action dialog, and returns the controller so a test can run lifecycle steps. stored reads the
 * result back from AddictionDatabase. The menu checks read the Toolbar's menu after idling,
 * because menu changes arrive through the main looper.
 */
package com.fendefen.countdown;

import static com.fendefen.countdown.GoalActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.ResultCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    private ActivityController<DisplayActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvEntries);
        // Taps the first entry, then item 2 of the action dialog, which starts the display screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        // The looper is idled again after setup, so work posted during creation has run before the
        // test looks at the pages.
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    private static Addiction stored(String id) {
        return new AddictionDatabase(RuntimeEnvironment.getApplication()).getAddiction(id);
    }

    /**
     * Positions count from 0, so position 1 is the second preset, saved as "bg_preset_2".
     */
    private static void pick(DisplayActivity screen, int position) {
        ListView images = screen.backgroundPicker.getView().findViewById(R.id.lvImages);
        images.performItemClick(null, position, position);
    }

    /**
     * Idles first, so any pending menu update has run before the item's visibility is read.
     */
    private static boolean visible(DisplayActivity screen, int item) {
        idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(item).isVisible();
    }

    @Test
    public void presetAndFilterAreStoredOnDone() {
        Addiction entry = MainActivityTest.store("Trip", DateTime.now().plusDays(5));
        DisplayActivity screen = open().get();
        pick(screen, 1);
        RadioGroup filters = screen.morePage.getView().findViewById(R.id.rgFilters);
        // The third filter is saved as "filter_sepia", and the opacity bar's 60 is saved as 60.0.
        filters.getChildAt(2).performClick();
        ((SeekBar) screen.morePage.getView().findViewById(R.id.sbOpacity)).setProgress(60);
        shadowOf(screen).clickMenuItem(R.id.action_done);

        assertEquals(ResultCodes.DISPLAY_DONE, shadowOf(screen).getResultCode());
        Addiction a = stored(entry.id);
        assertEquals("bg_preset_2", a.backgroundName);
        assertFalse(a.customBackground);
        assertEquals("filter_sepia", a.filterColorName);
        assertEquals(60.0, a.filterOpacity, 0);
    }

    @Test
    public void uploadedImageIsListedChosenAndDeleted() throws IOException {
        Addiction entry = MainActivityTest.store("Trip", DateTime.now().plusDays(5));
        ActivityController<DisplayActivity> controller = open();
        DisplayActivity screen = controller.get();
        // The picked image is a three-byte file in the cache directory, returned through a file
        // Uri.
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(screen).clickMenuItem(R.id.action_upload_background);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The test pauses and resumes the screen before looking for the copy in the UploadImg
        // folder of the app's files directory.
        controller.pause().resume();
        File[] uploaded = new File(screen.getFilesDir(), "UploadImg").listFiles();
        assertEquals(1, uploaded.length);
        // The copy keeps the picked file's ".jpg" extension.
        assertTrue(uploaded[0].getName().endsWith(".jpg"));

        screen.backgroundPicker.getView().findViewById(R.id.btnCustom).performClick();
        // With one uploaded image, the custom tab offers delete. Done then saves the uploaded
        // copy's absolute path as the custom background.
        assertTrue(visible(screen, R.id.action_delete));
        shadowOf(screen).clickMenuItem(R.id.action_done);
        Addiction a = stored(entry.id);
        assertTrue(a.customBackground);
        assertEquals(uploaded[0].getAbsolutePath(), a.customBackgroundPath);

        // A fresh display screen is opened for the same entry before deleting.
        screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // Delete removes the file itself, and done is then hidden.
        assertFalse(uploaded[0].exists());
        assertFalse(visible(screen, R.id.action_done));
    }

    @Test
    public void menuFollowsTheTabSourceAndPermission() {
        MainActivityTest.store("Trip", DateTime.now().plusDays(5));
        DisplayActivity screen = open().get();
        // On the presets tab there is nothing to delete, while upload and done are offered.
        assertFalse(visible(screen, R.id.action_delete));
        assertTrue(visible(screen, R.id.action_upload_background));
        assertTrue(visible(screen, R.id.action_done));

        screen.backgroundPicker.getView().findViewById(R.id.btnCustom).performClick();
        // The custom tab with no uploaded image hides all three items.
        assertFalse(visible(screen, R.id.action_delete));
        assertFalse(visible(screen, R.id.action_upload_background));
        assertFalse(visible(screen, R.id.action_done));

        screen.backgroundPicker.getView().findViewById(R.id.btnPresets).performClick();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The second page keeps done but hides upload.
        assertFalse(visible(screen, R.id.action_upload_background));
        assertTrue(visible(screen, R.id.action_done));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Denying the storage permission through the screen's result callback hides upload and
        // shows the permission_request message in a snackbar.
        screen.onRequestPermissionsResult(176, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        screen.invalidateOptionsMenu();
        assertFalse(visible(screen, R.id.action_upload_background));
        TextView snack = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(screen.getString(R.string.permission_request), snack.getText().toString());
    }
}
