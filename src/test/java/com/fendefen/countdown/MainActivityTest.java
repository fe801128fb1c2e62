package com.fendefen.countdown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.tasks.IAPSyncService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public static Addiction store(String name, DateTime dateTime) {
        Addiction a = new Addiction();
        a.id = java.util.UUID.randomUUID().toString();
        a.name = name;
        a.dateTime = dateTime;
        a.displayMode = Enums.DisplayMode.Summary;
        a.headingMode = Enums.HeadingMode.EventName;
        a.backgroundName = "bg_preset_1";
        a.filterColorName = "filter_black";
        a.filterOpacity = 35.0;
        AddictionDatabase db = new AddictionDatabase(RuntimeEnvironment.getApplication());
        db.addAddiction(a);
        db.close();
        return a;
    }

    @Test
    public void startListsStoredEntriesAndAddOpensTheEditor() {
        store("Holiday", DateTime.now().plusDays(3));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvEntries);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Holiday", list.getAdapter().getItem(0));
        assertEquals(IAPSyncService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddictionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("isNew", false));
    }
}
