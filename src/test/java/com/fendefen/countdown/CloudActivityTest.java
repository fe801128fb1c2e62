/*
 * Exercises the cloud backup screen opened from the main menu, with billing, Google sign-in,
 * Firebase Auth, Firestore and Storage all running inside the test process. The setup signs out
 * and clears purchases. premium() records a purchase and lets IAPSyncService sync it, signIn
 * answers the sign-in activity with a fresh account, and press clicks a slot's button and confirms
 * the dialog. Backups are checked directly in Firestore under Backups/<uid>/Slots/<n> and
 * Backups/<uid>/Shared_Preferences/<n>. The tests keep this order: premium, then open, then sign
 * in, then act on a slot.
 */
package com.fendefen.countdown;

import static com.fendefen.countdown.GoalActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.ResultCodes;
import com.fendefen.countdown.tasks.IAPSyncService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
    /**
     * These are the default preferences of the test application, which the screens share, so
     * writes here are what backup and restore see.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Kept so a test can hand the cloud screen's result back to the main screen that started it.
     */
    private MainActivity main;

    @Before
    public void signedOut() {
        // Each test starts with no recorded purchase and no signed-in user, so premium and sign-in
        // come only from its own steps.
        BillingClient.reset();
        PremiumManager.initialize(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signOut();
        // AsyncTask work runs inline on the calling thread, so idling the looper is enough for
        // backup and restore to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private CloudActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_cloud);
        // The cloud screen is built from the intent the main screen started from its menu, as in
        // the app.
        CloudActivity screen = Robolectric.buildActivity(CloudActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    private static String snackbar(Activity screen) {
        return ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Slots are numbered from 1 and adapter positions from 0, so slot 2 is position 1. The list is
     * measured and laid out by hand because no window does it in the test, and without a layout no
     * view holders exist.
     */
    private static View row(CloudActivity screen, int slot) {
        RecyclerView slots = screen.findViewById(R.id.recyclerView);
        slots.measure(0, 0);
        slots.layout(0, 0, 1000, 2000);
        return slots.findViewHolderForAdapterPosition(slot - 1).itemView;
    }

    private static void press(CloudActivity screen, int slot, int button) {
        row(screen, slot).findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each call makes a new random uid, so two sign-ins act as two separate accounts. The uid is
     * returned so the test can find that account's documents.
     */
    private static String signIn(CloudActivity screen, String email) {
        screen.findViewById(R.id.btnSignIn).performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        String uid = UUID.randomUUID().toString();
        GoogleSignInAccount account = new GoogleSignInAccount(uid, "token-" + uid, email, "Ann");
        // The account reaches the screen as the sign-in activity's result, under
        // GoogleSignIn.EXTRA_ACCOUNT.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account));
        idle();
        return uid;
    }

    private static void premium() {
        BillingClient.addPurchase(PremiumManager.SKU, 0);
        // Creating the service makes it read the recorded purchase, and idling lets it finish
        // before the screen is opened.
        Robolectric.buildService(IAPSyncService.class).create();
        idle();
    }

    /**
     * The path must have exactly four segments, collection/document/collection/document, for
     * example "Backups/<uid>/Slots/2". The task's result is read at once, without waiting.
     */
    private static DocumentSnapshot document(String path) {
        String[] p = path.split("/");
        return FirebaseFirestore.getInstance().collection(p[0]).document(p[1]).collection(p[2]).document(p[3]).get().getResult();
    }

    @Test
    public void withoutPremiumOnlyThePremiumOfferShows() {
        CloudActivity screen = open();
        // Without premium the sign-in section stays hidden. The premium button hands the request
        // back to the caller, which then opens IAPActivity.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llPremium).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llSignIn).getVisibility());
        screen.findViewById(R.id.btnPremium).performClick();
        assertEquals(ResultCodes.RESULT_SHOW_PREMIUM, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, CloudActivity.class), ResultCodes.RESULT_SHOW_PREMIUM, null);
        assertEquals(IAPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backUpRestoreAndDeleteASlot() {
        Addiction entry = MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        premium();
        prefs.edit().putString("widgetDisplayMode", "Summary").apply();
        CloudActivity screen = open();

        String uid = signIn(screen, "ann@example.com");
        assertEquals("Signed in as ann@example.com", ((TextView) screen.findViewById(R.id.tvSignedInAs)).getText().toString());
        // Three backup slots are listed once the user is signed in.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        press(screen, 2, R.id.btnBackup);
        DocumentSnapshot slot = document("Backups/" + uid + "/Slots/2");
        assertTrue(slot.getBoolean("isUsed"));
        // A backup marks its slot as used, records database version 6, and copies the preferences
        // into a matching Shared_Preferences document.
        assertEquals(6L, (long) slot.getLong("databaseVersion"));
        assertEquals("Summary", document("Backups/" + uid + "/Shared_Preferences/2").getString("widgetDisplayMode"));

        // The entry and the preference are changed after the backup so that the restore can be
        // seen to bring back the saved values.
        entry.name = "Changed";
        new AddictionDatabase(screen).updateAddiction(entry);
        prefs.edit().putString("widgetDisplayMode", "Total Days")
                .putBoolean(PremiumManager.getPreferenceKey(PremiumManager.SKU), false).apply();
        press(screen, 2, R.id.btnRestore);
        assertEquals(ResultCodes.RESULT_RESTORED, shadowOf(screen).getResultCode());
        assertEquals("Summary", prefs.getString("widgetDisplayMode", null));
        // The premium flag that was set to false is still false after the restore, so the
        // backed-up preferences do not overwrite it.
        assertFalse(prefs.getBoolean(PremiumManager.getPreferenceKey(PremiumManager.SKU), true));
        shadowOf(main).receiveResult(new Intent(main, CloudActivity.class), ResultCodes.RESULT_RESTORED, null);
        // Once the restore result reaches the main screen, its list shows the entry's backed-up
        // name again.
        assertEquals("Exam", ((com.fendefen.countdown.models.Addiction) ((android.widget.ListView) main.findViewById(R.id.lvEntries)).getAdapter().getItem(0)).name);

        press(screen, 2, R.id.btnDelete);
        // Deleting a slot removes its Firestore document, which then has no data.
        assertNull(document("Backups/" + uid + "/Slots/2").getData());
    }

    @Test
    public void anotherAccountSignedInSeesItsOwnSlots() {
        premium();
        CloudActivity screen = open();
        signIn(screen, "ann@example.com");
        press(screen, 2, R.id.btnBackup);
        screen.findViewById(R.id.btnSignOut).performClick();
        signIn(screen, "bob@example.com");
        // Slot 2 was backed up under the first account only, so the second account has nothing to
        // restore there.
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.btnRestore).getVisibility());
    }

    @Test
    public void aRestoreAfterAFailedOneFinishes() {
        premium();
        MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        CloudActivity screen = open();
        String uid = signIn(screen, "ann@example.com");
        press(screen, 2, R.id.btnBackup);
        // Removing the stored file named in slot 2's document makes the next restore fail.
        FirebaseStorage.getInstance().getReference(uid + "/" + document("Backups/" + uid + "/Slots/2").getString("file")).delete();
        press(screen, 2, R.id.btnRestore);
        assertEquals("Unable to connect to the cloud. Check your connection.", snackbar(screen));
        // A failed restore shows the connection message and leaves the screen open. A later backup
        // and restore on another slot still completes.
        assertFalse(screen.isFinishing());

        press(screen, 1, R.id.btnBackup);
        press(screen, 1, R.id.btnRestore);
        assertEquals(ResultCodes.RESULT_RESTORED, shadowOf(screen).getResultCode());
    }

    @Test
    public void cancelledSignInShowsItsMessage() {
        premium();
        CloudActivity screen = open();
        screen.findViewById(R.id.btnSignIn).performClick();
        // A cancelled sign-in comes back with no data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Google sign in failed. Please try again.", snackbar(screen));
        // After the failure the sign-in section is still shown, so the user can try again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llSignIn).getVisibility());
    }
}
