/*
 * Hosts the settings screen: it loads stored preferences into switches and text fields, then
 * writes each change straight back to the default SharedPreferences through one shared editor.
 * onCreate runs the setup steps in a fixed order: preferences first, then views, stored values,
 * listeners and finally the widget spinners. The two widget spinners list the stored addictions
 * and the display modes; each selection saves the choice and broadcasts an update to every placed
 * WidgetProvider widget. Picking a color theme saves its id, returns ResultCodes.THEME_CHANGED to
 * the caller and closes the screen.
 */
package com.fendefen.countdown;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendefen.countdown.adapters.ThemeAdapter;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.ResultCodes;
import com.fendefen.countdown.models.SpinnerItem;
import com.fendefen.countdown.utils.ThemeApplier;

import java.util.ArrayList;

public class PreferencesActivity extends AppCompatActivity
{
    /**
     * Rebuilt and reassigned on every theme button click; applyColorTheme dismisses it, so that
     * method only works once the dialog has been shown.
     */
    private AlertDialog themeDialog;
    SharedPreferences preferences;
    /**
     * One editor from initPreferences is shared by every listener; each write is followed by
     * apply(), so values are saved asynchronously and none are batched across listeners.
     */
    SharedPreferences.Editor editor;
    SwitchCompat goalNotificationsSwitch;
    SwitchCompat motivationNotificationsSwitch;
    SwitchCompat passwordSwitch;
    SwitchCompat pastEventSwitch;
    EditText passwordEdit;
    EditText passwordConfirmEdit;
    TextView widgetWarning;
    Button themeButton;

    private Toolbar toolbar;
    /**
     * Preference key names; the same strings must be used wherever these values are read back.
     */
    public static String GOAL_NOTIFICATIONS_KEY = "pref_enableGoalNotifications";
    public static String MOTIVATION_NOTIFICATIONS_KEY = "pref_enableMotivationNotifications";
    private static String SPONSOR_NUMBER_KEY = "pref_SponsorNumber";
    public static String PASSWORD_ENABLED_KEY = "pref_enablePassword";
    public static String PASSWORD_KEY = "prefPassword";
    public static String DISPLAY_MODE_KEY = "widgetDisplayMode";
    public static String ADDICTION_KEY = "widgetAddiction";
    public static String PAST_EVENT_INDICATOR_KEY = "pastEventIndicator";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, otherwise the views are
        // inflated with the default theme.
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        setupToolbar();

        // preferences and editor must exist before loadSettings and the listeners use them, and
        // the views must be found before loadSettings. Listeners are attached after loadSettings
        // so that the setChecked calls that load the stored values do not fire them and write the
        // same values back.
        initPreferences();
        findViews();
        loadSettings();
        setListeners();
        setupWidgetSpinners();

        if(getIntent().getExtras() != null) {
            boolean scrollBottom = getIntent().getBooleanExtra("scrollBottom", false);
            if (scrollBottom) {
                final ScrollView scrollView = findViewById(R.id.scrollMain);
                // Posting delays the scroll until the view has been laid out; before that,
                // getBottom() would not give the real content height.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void findViews()
    {
        goalNotificationsSwitch = findViewById(R.id.swGoalNotifications);
        motivationNotificationsSwitch = findViewById(R.id.swMotivationNotification);
        passwordSwitch = findViewById(R.id.swEnablePassword);
        passwordEdit = findViewById(R.id.etPassword);
        passwordConfirmEdit = findViewById(R.id.etPasswordConfirm);
        themeButton = findViewById(R.id.btnTheme);
        widgetWarning = findViewById(R.id.tvWidgetWarning);
        pastEventSwitch = findViewById(R.id.swPastEventIndicator);
    }

    private void loadSettings() {
        // Goal, motivation and past-event switches default to on when nothing is stored; the
        // password switch defaults to off.
        goalNotificationsSwitch.setChecked(preferences.getBoolean(GOAL_NOTIFICATIONS_KEY, true));
        motivationNotificationsSwitch.setChecked(preferences.getBoolean(MOTIVATION_NOTIFICATIONS_KEY, true));
        passwordSwitch.setChecked(preferences.getBoolean(PASSWORD_ENABLED_KEY, false));
        pastEventSwitch.setChecked(preferences.getBoolean(PAST_EVENT_INDICATOR_KEY, true));

        // A stored password is never put back into the fields; instead a placeholder of the same
        // length is shown. The string appended on each pass is two characters long, so a
        // 3-character password "abc" fills both fields with 6 characters.
        if (passwordSwitch.isChecked()) {
            String password = preferences.getString(PASSWORD_KEY, "");
            String dots = "";
            for (int i = 0; i < password.length(); i++) {
                dots += "47";
            }
            passwordEdit.setText(dots);
            passwordConfirmEdit.setText(dots);
        }
    }

    private void setListeners() {
        goalNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean(GOAL_NOTIFICATIONS_KEY, isChecked);
                editor.apply();

            }
        });
        motivationNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean(MOTIVATION_NOTIFICATIONS_KEY, isChecked);
                editor.apply();
            }
        });
        pastEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor.putBoolean(PAST_EVENT_INDICATOR_KEY, isChecked);
                editor.apply();
            }
        });
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the switch on saves the password only when both fields match and are not
                // empty.
                if(isChecked) {
                    String password = passwordEdit.getText().toString();
                    String confirm = passwordConfirmEdit.getText().toString();

                    if(password.equals(confirm) && !password.equals("")) {
                        editor.putBoolean(PASSWORD_ENABLED_KEY, true);
                        editor.putString(PASSWORD_KEY, password);
                        editor.apply();
                    }
                    else{
                        String message = getString(R.string.passwords_not_match);
                        // An empty password takes precedence over the mismatch message, because
                        // the empty check runs last and overwrites it.
                        if(password.equals(""))
                            message = getString(R.string.password_cannot_be_blank);
                        // Unchecking from inside the listener fires it again with isChecked false,
                        // so the else branch runs as well: it clears both fields and stores the
                        // password as disabled and empty.
                        passwordSwitch.setChecked(false);
                        Snackbar.make(findViewById(R.id.activity_preferences), message, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Turning protection off wipes both the stored password and the typed text.
                    passwordEdit.setText("");
                    passwordConfirmEdit.setText("");
                    editor.putBoolean(PASSWORD_ENABLED_KEY, false);
                    editor.putString(PASSWORD_KEY, "");
                    editor.apply();
                }
            }
        });
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
                LayoutInflater inflater = PreferencesActivity.this.getLayoutInflater();
                View v = inflater.inflate(R.layout.dialog_theme, null);
                ListView lvTheme = v.findViewById(R.id.lvTheme);

                // Every click builds a new dialog and adapter from ThemeApplier.getThemes() and
                // replaces themeDialog with it.
                ThemeAdapter adapter = new ThemeAdapter(PreferencesActivity.this,
                        1,
                        ThemeApplier.getThemes()
                );
                lvTheme.setAdapter(adapter);
                builder.setView(v);

                themeDialog = builder.create();
                themeDialog.show();
            }
        });
    }

    /**
     * Saves the chosen id under "ColorThemeID", sets THEME_CHANGED as the result so the caller can
     * restyle, and finishes this activity, which then starts again with the new theme. themeDialog
     * must be non-null here.
     */
    public void applyColorTheme(int themeId) {
        themeDialog.dismiss();
        editor.putInt("ColorThemeID", themeId);
        editor.apply();
        setResult(ResultCodes.THEME_CHANGED);
        this.finish();
    }

    private void initPreferences()
    {
        // This is the default preferences file, so these values are shared with any other code
        // that reads the default preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
    }

    private void setupToolbar()
    {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is enabled here; this class has no handler for its click.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
    }

    private void setupWidgetSpinners()
    {
        final LinearLayout llWidget = findViewById(R.id.llWidget);
        llWidget.setVisibility(View.VISIBLE);
        // Each stored addiction becomes a spinner item, with its name as the label and its id as
        // the saved value.
        AddictionDatabase database = new AddictionDatabase(this);
        ArrayList<Addiction> addictions = database.getAddictions();
        final ArrayList<SpinnerItem> addictionItems = new ArrayList<>();
        for(Addiction addiction : addictions) {
            addictionItems.add(new SpinnerItem(addiction.name, addiction.id));
        }
        // When there are no addictions, a single empty item is added so the spinner still has
        // something to show and select; its value "" is what gets saved.
        if(addictionItems.size() == 0)
            addictionItems.add(new SpinnerItem("", ""));

        final Spinner addictionSpinner = findViewById(R.id.spnWidgetAddiction);
        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, addictionItems);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addictionSpinner.setAdapter(dataAdapter);

        // Finds the saved addiction id by comparing item values. If the id is not found, position
        // stays -1 and is passed to setSelection unchanged.
        String savedAddictionId = getAddictionPref();
        int position = -1;
        for (int i=0; i < addictionItems.size(); i++) {
            if(addictionItems.get(i).value.equals(savedAddictionId)) {
                position = i;
                break;
            }
        }
        addictionSpinner.setSelection(position);
        addictionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Saves the value (the id) of the selected item, not its label.
                SpinnerItem selectedAddiction = (SpinnerItem)addictionSpinner.getSelectedItem();
                editor.putString(ADDICTION_KEY, selectedAddiction.value);
                editor.apply();

                // Sends ACTION_APPWIDGET_UPDATE to WidgetProvider with the ids of all its widgets,
                // so every placed widget redraws with the new setting.
                Intent intent = new Intent(PreferencesActivity.this, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
                int[] ids = manager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Spinner displayModeSpinner = findViewById(R.id.spnWidgetDisplayMode);
        String savedDisplayMode = getDisplayModePref();
        // The stored display mode is the localized text from R.array.display_modes, so the saved
        // index is found by matching that text against the array. An unmatched value leaves -1.
        String[] displayModes = getResources().getStringArray(R.array.display_modes);
        int displayModeIndex = -1;
        for (int i = 0; i < displayModes.length; i++){
            if(displayModes[i].equals(savedDisplayMode)){
                displayModeIndex = i;
                break;
            }
        }
        displayModeSpinner.setSelection(displayModeIndex);
        displayModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner's items are the display-mode strings, which is why the cast to
                // String works; that same string is stored as the preference.
                String selectedDisplayMode = (String)displayModeSpinner.getSelectedItem();
                editor.putString(DISPLAY_MODE_KEY, selectedDisplayMode);
                editor.apply();

                Enums.DisplayMode displayMode = Enums.parseDisplayMode(PreferencesActivity.this, selectedDisplayMode);
                // The warning is shown for Summary, Total_Heartbeats, Total_Breaths, Total_Seconds
                // and Total_Minutes, and hidden for every other mode.
                boolean shouldBeWarning = displayMode == Enums.DisplayMode.Summary ||
                        displayMode == Enums.DisplayMode.Total_Heartbeats ||
                        displayMode == Enums.DisplayMode.Total_Breaths ||
                        displayMode == Enums.DisplayMode.Total_Seconds ||
                        displayMode == Enums.DisplayMode.Total_Minutes;
                if(shouldBeWarning){
                    widgetWarning.setVisibility(View.VISIBLE);
                } else {
                    widgetWarning.setVisibility(View.GONE);
                }

                Intent intent = new Intent(PreferencesActivity.this, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
                int[] ids = manager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private String getDisplayModePref()
    {
        // When nothing is stored, the default is the localized name of Total_Days, which is
        // display_modes[1].
        return preferences.getString(DISPLAY_MODE_KEY,
                Enums.displayModeName(this, Enums.DisplayMode.Total_Days));
    }

    private String getAddictionPref()
    {
        return preferences.getString(ADDICTION_KEY, "");
    }
}
