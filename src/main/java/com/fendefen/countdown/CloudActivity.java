/*
 * Lets a premium user sign in with Google through Firebase Auth, then back up, restore or delete
 * the app database and default SharedPreferences in a fixed number of cloud slots. updateUi is the
 * hub: it shows the premium prompt or the sign-in button, or, once signed in with no list yet,
 * starts loadBackups, whose Firestore callback calls updateUi again to show the slots. A backup
 * uploads the database file to Cloud Storage under a random name, then writes a slot document and
 * a preferences document, both named by the 1-based slot number. A restore runs two independent
 * reads, one swapping in the downloaded database and one rewriting preferences, and finishIfDone
 * closes the activity only once both have succeeded.
 */
package com.fendefen.countdown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.fendefen.countdown.adapters.BackupAdapter;
import com.fendefen.countdown.adapters.BackupViewHolder;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.utils.ThemeApplier;
import com.fendefen.countdown.models.BackupSlot;
import com.fendefen.countdown.models.ResultCodes;
import com.fendefen.countdown.tasks.DownloadTask;
import com.fendefen.countdown.tasks.TaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CloudActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    /**
     * Signed-in Firebase user, or null. updateUi reads it to pick the sign-in panel, and its uid
     * roots every Firestore and Storage path used here.
     */
    private FirebaseUser user;
    private GoogleSignInClient googleClient;
    /**
     * Passed to startActivityForResult by the sign-in button and matched in onActivityResult to
     * recognise the Google sign-in result.
     */
    private int signInRequestCode = 91;
    /**
     * Null until the first load, and again after sign-out. updateUi starts loadBackups while it is
     * null.
     */
    ArrayList<BackupSlot> backups;
    private FirebaseFirestore firestore;
    private FirebaseStorage storage;
    /**
     * Set by the two halves of a restore, which complete in either order; finishIfDone needs both
     * to be true before it ends the activity.
     */
    private boolean databaseRestored;
    private boolean prefsRestored;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Bounds both the number of placeholder slots built in loadBackups and the Firestore query
     * limit.
     */
    private int slotCount = 3;
    /**
     * Empty means no failure so far in the current restore. Any other value makes finishIfDone
     * show a snackbar instead of finishing, on this call and every later one in the same restore.
     */
    private String errorMessage = "";
    LinearLayout signInLayout;
    LinearLayout signOutLayout;
    LinearLayout backupsLayout;
    LinearLayout premiumLayout;
    ProgressBar progressBar;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the result of the sign-in started from the sign-in button is handled; other request
        // codes just pass through to super.
        if (requestCode == signInRequestCode) {
            // getResult below throws ApiException when sign-in was cancelled or failed, which
            // sends control to the catch.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // Exchanges the Google ID token for a Firebase session; the UI refreshes from that
                // callback, not here.
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {

                // Google Sign In failed, update UI appropriately

                View root = findViewById(android.R.id.content);
                String message = "Google sign in failed. Please try again.";

                Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout inflates with the chosen theme.
        ThemeApplier.applyTheme(CloudActivity.this);
        setContentView(R.layout.activity_cloud);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Cloud");

        progressBar = findViewById(R.id.progressBar);

        signOutLayout = findViewById(R.id.llSignOut);
        signInLayout = findViewById(R.id.llSignIn);
        backupsLayout = findViewById(R.id.llBackups);
        premiumLayout = findViewById(R.id.llPremium);

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // The ID token is requested because firebaseAuthWithGoogle builds the Firebase credential
        // from it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        googleClient = GoogleSignIn.getClient(this, gso);

        auth = FirebaseAuth.getInstance();
        // Already non-null when a Firebase session survives from earlier, in which case a premium
        // user goes straight to loading backups.
        user = auth.getCurrentUser();

        updateUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow acts like Back; every item is reported as handled by returning
        // true.
        if(item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    /**
     * Hides every panel behind the progress bar, fills backups with slotCount empty placeholders,
     * then overwrites those that have a slot document in Firestore. updateUi runs from the
     * completion callback whether or not the query succeeded, so after a failure every slot shows
     * as empty.
     */
    private void loadBackups() {

        signInLayout.setVisibility(View.GONE);
        signOutLayout.setVisibility(View.GONE);
        backupsLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // A new list is made on each load, and being non-null keeps updateUi from calling
        // loadBackups again once the callback runs.
        backups = new ArrayList<>();
        for(int i=0; i<slotCount; i++) {

            BackupSlot backupSlot = new BackupSlot();
            backupSlot.isUsed = false;
            backupSlot.file = "";
            // Placeholders carry the current time; only slots read from Firestore get a stored
            // timestamp.
            backupSlot.timestamp = org.joda.time.DateTime.now();
            backups.add(backupSlot);
        }

        // Reads the Slots sub-collection under the user's document in Backups, capped at slotCount
        // documents.
        firestore.collection("Backups").document(user.getUid()).collection("Slots").limit(slotCount).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {

                        if(task.isSuccessful()) {

                            QuerySnapshot snapshots = task.getResult();
                            if(snapshots != null) {
                                for(int i = 0; i < snapshots.getDocuments().size(); i++) {

                                    DocumentSnapshot snapshot = snapshots.getDocuments().get(i);
                                    // Slot documents are named by their 1-based slot number
                                    String documentName = snapshot.getId();
                                    // 999 remains when the document id is not a number, and the
                                    // range check below rejects it. Example: id "2" parses to
                                    // index 1, replaces the second placeholder and gets number 2.
                                    int backupSlot = 999;
                                    try { backupSlot = Integer.parseInt(documentName) - 1; } catch(Exception ignored) { }

                                    if(backupSlot <= backups.size() && backupSlot >= 0) {
                                        backups.set(backupSlot, parseBackup(snapshot));
                                        // number is set here because parseBackup does not fill it.
                                        backups.get(backupSlot).number = backupSlot + 1;
                                    }
                                }
                            }

                        } else {

                            View root = findViewById(android.R.id.content);

                            //Handle error
                            String errorMessage = "Unable to connect to the cloud. Check your connection.";
                            Snackbar snackbar = Snackbar.make(root, errorMessage, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }

                        updateUi();
                    }
                });
    }

    /**
     * Chooses one of four states. A non-premium user sees only the premium panel. A signed-out
     * user sees the sign-in panel. A signed-in user whose backups is still null triggers
     * loadBackups, which calls back here. Otherwise the slot list and the account panel show.
     * Click listeners are reattached on each call.
     */
    private void updateUi() {

        progressBar.setVisibility(View.GONE);

        if(!PremiumManager.isPremium()) {

            signInLayout.setVisibility(View.GONE);
            signOutLayout.setVisibility(View.GONE);
            backupsLayout.setVisibility(View.GONE);
            premiumLayout.setVisibility(View.VISIBLE);

            Button btnPremium = premiumLayout.findViewById(R.id.btnPremium);

            btnPremium.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Returns RESULT_SHOW_PREMIUM to the launching activity and closes this one.
                    setResult(ResultCodes.RESULT_SHOW_PREMIUM);
                    finish();
                }
            });

        } else {

            if(user == null) {

                signInLayout.setVisibility(View.VISIBLE);
                signOutLayout.setVisibility(View.GONE);
                backupsLayout.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.GONE);

                Button btnSignIn = signInLayout.findViewById(R.id.btnSignIn);
                btnSignIn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent signInIntent = googleClient.getSignInIntent();
                        // The result comes back through onActivityResult under signInRequestCode.
                        startActivityForResult(signInIntent, signInRequestCode);
                    }
                });


            } else if(backups == null){

                loadBackups();

            } else {

                signOutLayout.setVisibility(View.VISIBLE);
                backupsLayout.setVisibility(View.VISIBLE);
                signInLayout.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.GONE);

                RecyclerView recyclerView = findViewById(R.id.recyclerView);
                // A new adapter is built on each pass, over the list most recently filled by
                // loadBackups.
                recyclerView.setAdapter(new BackupAdapter(CloudActivity.this, backups));

                String name = user.getEmail();
                // Falls back to the display name when the account has no email address.
                if(name == null || name.equals("")) {
                    name = user.getDisplayName();
                }

                TextView tvSignedInAs = signOutLayout.findViewById(R.id.tvSignedInAs);
                // Substitutes the "[name]" token in the string, which keeps it for the next account.
                tvSignedInAs.setText(getString(R.string.signed_in_as).replace("[name]", name));

                Button btnSignOut = signOutLayout.findViewById(R.id.btnSignOut);
                btnSignOut.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Ends both the Firebase session and the Google grant. Clearing user below
                        // makes updateUi show the sign-in panel.
                        auth.signOut();
                        googleClient.revokeAccess();
                        user = null;
                        // Cleared so that the next account signed in loads its own slots.
                        backups = null;
                        updateUi();
                    }
                });
            }
        }
    }

    /**
     * Called by every restore callback, success or failure, and acts as the join point. Example:
     * the database swap sets databaseRestored while preferences are still pending, so nothing
     * happens; when the preferences callback sets prefsRestored, both flags are true and the
     * activity ends with RESULT_RESTORED. An error recorded by either side takes priority, so the
     * activity then stays open.
     */
    private void finishIfDone() {

        if(!errorMessage.equals("")) {

            View root = findViewById(android.R.id.content);

            //Handle error
            String errorMessage = "Unable to connect to the cloud. Check your connection.";
            Snackbar snackbar = Snackbar.make(root, errorMessage, Snackbar.LENGTH_SHORT);
            snackbar.show();

        } else if(databaseRestored && prefsRestored) {

            setResult(ResultCodes.RESULT_RESTORED);
            finish();
        }
    }

    /**
     * After confirmation, starts two Firestore reads at once for the slot, whose number is used as
     * the document id: one leads to the Storage download URL and the database download, the other
     * rewrites preferences. Both report to finishIfDone.
     */
    public void confirmRestore(final int slot, final BackupViewHolder holder) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.Confirm);
        builder.setMessage("Are you sure you want to restore from this backup slot?\n\nThis will replace all the data and settings.");

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                holder.actionsView.setVisibility(View.GONE);
                holder.infoView.setVisibility(View.GONE);
                // The row shows the slot number as used in the document id, for example "#2 -
                // Restoring...".
                holder.titleView.setText("#" + slot + " - Restoring...");
                holder.progressView.setVisibility(View.VISIBLE);

                // Reset before either request starts, so flags and an error left over from an
                // earlier restore can't finish or fail this one.
                databaseRestored = false;
                prefsRestored = false;
                errorMessage = "";

                firestore.collection("Backups").document(user.getUid()).collection("Slots").document("" + slot).get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {

                                if(task.isSuccessful()) {

                                    DocumentSnapshot slotDocument = task.getResult();
                                    // parseBackup supplies the Storage file name recorded when
                                    // this slot was backed up.
                                    final BackupSlot backup = parseBackup(slotDocument);

                                    // Files sit under the user's uid folder, the same path
                                    // confirmBackup uploads to.
                                    storage.getReference(user.getUid() + "/" + backup.file).getDownloadUrl()
                                            .addOnCompleteListener(new OnCompleteListener<Uri>() {

                                                @Override
                                                public void onComplete(Task<Uri> task) {

                                                    if(task.isSuccessful()) {

                                                        Uri url = task.getResult();

                                                        // The download goes to temp.db beside the live
                                                        // database, so the live file is untouched until the
                                                        // download reports success.
                                                        final File databaseCurrent = getDatabasePath("sobertime.db");
                                                        String databaseImportPath = databaseCurrent.getParent() + "/" + "temp.db";
                                                        final File databaseImport = new File(databaseImportPath);

                                                        TaskCallback callback = new TaskCallback() {

                                                            @Override
                                                            public void onFinished(boolean success) {

                                                                if(success) {

                                                                    // Keep the previous database as old_sobertime.db and swap in the downloaded one
                                                                    File databaseBackup = new File(databaseCurrent.getAbsolutePath().replace("sobertime.db", "old_sobertime.db"));

                                                                    // Only one previous copy is kept, so any copy left
                                                                    // from an earlier restore is removed to free the
                                                                    // rename target.
                                                                    if (databaseBackup.exists()) {
                                                                        databaseBackup.delete();
                                                                    }

                                                                    // Order matters: the live database is moved to the
                                                                    // old name first, which frees its path for the
                                                                    // downloaded file.
                                                                    databaseCurrent.renameTo(databaseBackup);
                                                                    databaseImport.renameTo(getDatabasePath("sobertime.db"));

                                                                    databaseRestored = true;
                                                                    finishIfDone();

                                                                } else {

                                                                    errorMessage = "Unable to download from the cloud. Check your connection.";
                                                                    finishIfDone();
                                                                }
                                                            }

                                                            // Download progress is not shown; the row keeps its
                                                            // progress view until the activity finishes.
                                                            @Override
                                                            public void onProgress(int progressValue) {
                                                            }
                                                        };

                                                        // DownloadTask receives the URL and target path
                                                        // through execute below and reports back through
                                                        // callback.onFinished.
                                                        AsyncTask<String, Integer, Boolean> asyncDownload = new DownloadTask(CloudActivity.this, callback);

                                                        // Removes a temp file left by an earlier attempt
                                                        // before the new download writes there.
                                                        if (databaseImport.exists()) {
                                                            databaseImport.delete();
                                                        }

                                                        asyncDownload.execute(url.toString(), databaseImportPath);

                                                    } else {

                                                        //Handle error
                                                        errorMessage = "Unable to download from the cloud. Check your connection.";
                                                        finishIfDone();
                                                    }
                                                }
                                            });

                                } else {

                                    //Handle error
                                    errorMessage = "Unable to connect to the cloud. Check your connection.";
                                    finishIfDone();
                                }
                            }
                        });

                // Runs alongside the slot read above rather than after it, so preferences are
                // applied even if the database download later fails.
                firestore.collection("Backups").document(user.getUid()).collection("Shared_Preferences").document("" + slot).get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {

                                if(!task.isSuccessful()) {

                                    //Handle error
                                    errorMessage = "Unable to connect to the cloud. Check your connection.";
                                    finishIfDone();
                                    return;
                                }

                                // The premium flag is never taken over from a backup
                                ArrayList<String> pfpKeys = new ArrayList<>();
                                // Keys in this list are skipped when copying, so the current
                                // premium state stays as it is.
                                pfpKeys.add(PremiumManager.getPreferenceKey("com.fendefen.countdown.premium"));
                                // Each stored value is written back with the putter that matches
                                // its runtime type; values of any other type are dropped.
                                Map<String, Object> prefsMap = task.getResult().getData();

                                for(Map.Entry<String, Object> entry : prefsMap.entrySet()) {

                                    if(!pfpKeys.contains((String)entry.getKey())) {

                                        Object obj = entry.getValue();
                                        if(obj instanceof String) {

                                            prefsEditor.putString(entry.getKey(), (String)obj);

                                        } else if(obj instanceof Integer) {

                                            prefsEditor.putInt(entry.getKey(), (Integer)obj);

                                        } else if(obj instanceof Boolean) {

                                            prefsEditor.putBoolean(entry.getKey(), (Boolean)obj);

                                        } else if(obj instanceof Float) {

                                            prefsEditor.putFloat(entry.getKey(), (Float)obj);

                                        } else if(obj instanceof Double) {

                                            // Doubles are narrowed to float because
                                            // SharedPreferences has no double type.
                                            prefsEditor.putFloat(entry.getKey(), ((Double)obj).floatValue());

                                        } else if(obj instanceof Long) {

                                            // Numbers come back as Long; store them as int when they fit
                                            if(((Long)obj).intValue() == (Long)obj) {

                                                // Example: 42L survives intValue unchanged and is
                                                // stored as an int; 5000000000L does not, so it
                                                // stays a long.
                                                prefsEditor.putInt(entry.getKey(), ((Long)obj).intValue());

                                            } else {

                                                prefsEditor.putLong(entry.getKey(), (Long)obj);
                                            }
                                        }
                                    }
                                }

                                // Only puts are applied, so local keys that are missing from the
                                // backup keep their current values.
                                prefsEditor.apply();

                                prefsRestored = true;
                                finishIfDone();
                            }
                        });

            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * After confirmation, deletes the slot document, the preferences document and the Storage
     * file. Only the slot delete is waited on, and its completion reloads the list whether or not
     * it succeeded.
     */
    public void confirmDelete(final int slot, final BackupViewHolder holder) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.Confirm);
        builder.setMessage("Are you sure you want to delete this backup?");

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                holder.actionsView.setVisibility(View.GONE);
                holder.infoView.setVisibility(View.GONE);
                holder.titleView.setText("#" + slot + " - Deleting...");
                holder.progressView.setVisibility(View.VISIBLE);

                firestore.collection("Backups").document(user.getUid()).collection("Slots").document("" + slot).delete()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(Task<Void> task) {
                                loadBackups();
                            }
                        });

                firestore.collection("Backups").document(user.getUid()).collection("Shared_Preferences").document("" + slot).delete();

                // slot is 1-based while backups is 0-based, so slot 3 reads its file name from
                // index 2.
                storage.getReference(user.getUid() + "/" + backups.get(slot - 1).file).delete();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

 //***********************************************************************************************************
 //     LOGIN
 //***********************************************************************************************************

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {

        // Only the Google ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // Registering with this activity ties the listener to its lifecycle, so the callback is
        // dropped if the activity stops first.
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    // Sign in success, update UI with the signed-in user's information
                    user = auth.getCurrentUser();
                    // backups is still null at this point, so updateUi goes on to loadBackups for
                    // the new account.
                    updateUi();

                } else {

                    // Sign in failed, update UI appropriately
                    View root = findViewById(android.R.id.content);
                    String message = "Google sign in failed. Please try again.";

                    Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_SHORT);
                    snackbar.show();

                    updateUi();
                }
            }
        });
    }

 //***********************************************************************************************************
 //     BACKUP
 //***********************************************************************************************************

    public void confirmBackup(final int slot, final BackupViewHolder holder) {

        // After confirmation, uploads the database file first and only then writes the slot
        // document, so the document names a file that has finished uploading. Each backup uses a
        // fresh UUID as the file name, which the slot document records for later restore and
        // delete.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.Confirm);
        builder.setMessage("Do you want to back up your data and settings to this slot?\n\nNote: Images won't be backed up");

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                holder.actionsView.setVisibility(View.GONE);
                holder.infoView.setVisibility(View.GONE);
                holder.titleView.setText("#" + slot + " - Uploading...");
                holder.progressView.setVisibility(View.VISIBLE);

                File database = getDatabasePath("sobertime.db");
                final String fileName = UUID.randomUUID().toString();

                // Stored at uid/fileName, the same path that confirmRestore and confirmDelete
                // rebuild.
                storage.getReference(user.getUid() + "/" + fileName).putFile(Uri.fromFile(database))
                        .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {

                            @Override
                            public void onComplete(Task<UploadTask.TaskSnapshot> task) {

                                if(task.isSuccessful()) {

                                    final Map<String, Object> backupObj = new HashMap<String, Object>();
                                    backupObj.put("isUsed", true);
                                    // The server sets the time, and parseBackup later reads it
                                    // back in whole seconds.
                                    backupObj.put("timestamp", FieldValue.serverTimestamp());
                                    backupObj.put("file", fileName);
                                    // Records the database schema version that the uploaded file
                                    // was written with.
                                    backupObj.put("databaseVersion", AddictionDatabase.VERSION);

                                    firestore.collection("Backups").document(user.getUid()).collection("Slots").document("" + slot).set(backupObj)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {

                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    // Reloads whether or not the write succeeded, which
                                                    // rebuilds the list and the row views.
                                                    loadBackups();
                                                }
                                            });

                                    // A snapshot of every default preference, written without
                                    // waiting for the result; confirmRestore copies these back by
                                    // type.
                                    Map prefsMap = prefs.getAll();
                                    firestore.collection("Backups").document(user.getUid()).collection("Shared_Preferences").document("" + slot).set(prefsMap);

                                } else {

                                    View root = findViewById(android.R.id.content);

                                    String message = "Unable to connect to the cloud. Check your connection.";

                                    Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_SHORT);
                                    snackbar.show();

                                    // Reloading rebuilds the row that was switched to its progress
                                    // view.
                                    loadBackups();
                                }
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setInverseBackgroundForced(true);
        builder.create().show();
    }

 //***********************************************************************************************************
 //     HELPERS
 //***********************************************************************************************************

    private BackupSlot parseBackup(DocumentSnapshot slotDocument) {

        // Copies isUsed, timestamp and file only when the document holds them, so missing fields
        // and a null document leave BackupSlot's defaults.
        BackupSlot backup = new BackupSlot();

        if(slotDocument != null && slotDocument.contains("isUsed")) {
            // A field of another type makes the slot count as unused.
            try { backup.isUsed = slotDocument.getBoolean("isUsed"); } catch (Exception e) { backup.isUsed = false; }
        }
        if(slotDocument != null && slotDocument.contains("timestamp")) {
            // Timestamp seconds times 1000 gives epoch milliseconds for Date, and sub-second
            // precision is dropped. For example, 5 s becomes 5000 ms.
            Date date = new Date(slotDocument.getTimestamp("timestamp").getSeconds() * 1000L);
            backup.timestamp = new org.joda.time.DateTime(date);
        }
        if(slotDocument != null && slotDocument.contains("file")) {
            backup.file = slotDocument.getString("file");
        }
        if(slotDocument != null && slotDocument.contains("databaseVersion")) {
            try { slotDocument.getLong("DatabaseVersion").longValue(); } catch (Exception e) { }
        }

        return backup;
    }
}
