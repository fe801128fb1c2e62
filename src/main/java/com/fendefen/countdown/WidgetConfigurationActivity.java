/*
 * Configuration screen for a home-screen widget: it reads the widget id from the launching intent,
 * loads that widget's stored WidgetConfig or builds a default one, lets the user pick an event,
 * display mode, background, darkness and text size from list dialogs, and saves on the done
 * action. Each dialog writes its choice into the shared config object and then refreshes its
 * button through the matching update method, which looks the label up in a string array by the
 * stored index. saveWidget inserts or updates the config depending on isNewWidget, stores the
 * update-service switch in the default shared preferences, broadcasts an update to the provider's
 * widgets and returns RESULT_OK with the widget id. When no events exist, the settings are hidden
 * and a button opens the app's store page instead.
 */
package com.fendefen.countdown;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.helpers.StoreLauncher;
import com.fendefen.countdown.utils.ThemeApplier;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.WidgetConfig;

import java.util.ArrayList;

public class WidgetConfigurationActivity extends AppCompatActivity {

    private Switch widgetServiceSwitch;
    private Switch showNameSwitch;
    private Button addictionButton;
    private Button displayModeButton;
    private Button backgroundButton;
    private Button darknessButton;
    private Button textSizeButton;
    /**
     * The settings being edited; it stays null unless onCreate finds events and launch extras, and
     * saveWidget and every update method read it.
     */
    private WidgetConfig config;
    /**
     * Set in onCreate to true when no stored config exists for the widget id; it makes saveWidget
     * insert rather than update.
     */
    private boolean isNewWidget;
    AddictionDatabase repository;
    ArrayList<Addiction> addictions;
    SharedPreferences preferences;
    /**
     * Created once in onCreate from the default preferences; saveWidget writes the service switch
     * through it.
     */
    SharedPreferences.Editor editor;

    /**
     * showName is taken from its switch only here, while the other settings are written into
     * config as each dialog choice is made.
     */
    private void saveWidget() {
        config.showName = showNameSwitch.isChecked();
        if (isNewWidget) {
            repository.insertWidgetConfig(config);
        } else {
            repository.updateWidgetConfig(config);
        }
        // Sent after the insert or update, so the refresh follows the stored change.
        sendUpdateBroadcast();
        editor.putBoolean("WidgetUpdateService", widgetServiceSwitch.isChecked());
        editor.apply();
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId);
        // A configuration activity returning RESULT_OK passes back EXTRA_APPWIDGET_ID, which
        // identifies the configured widget to the widget host.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Linear search by id with equals; if no event matches the stored id, the button keeps its
     * previous text.
     */
    private void updateAddictionText() {
        for (Addiction event : addictions) {
            if (event.id.equals(config.addictionId)) {
                addictionButton.setText(event.name);
                break;
            }
        }
    }

    private void updateBackgroundText() {
        // The stored index picks the label directly, so it must lie within the array; dialog
        // choices come from this same array, which keeps them in range.
        String[] backgroundNames = getResources().getStringArray(R.array.widget_backgrounds);
        backgroundButton.setText(backgroundNames[config.background]);
    }

    private void updateDarknessText() {
        String[] darknessValues = getResources().getStringArray(R.array.widget_darkness);
        // A new widget starts at index 2, the third darkness label.
        darknessButton.setText(darknessValues[config.darkness]);
    }

    private void updateDisplayModeText() {
        // Enums maps the mode to its display_modes label.
        displayModeButton.setText(Enums.displayModeName(this, config.displayMode));
    }
    private void updateTextSizeText() {
        String[] sizes = getResources().getStringArray(R.array.widget_scale);
        textSizeButton.setText(sizes[config.textSize]);
    }

    /**
     * Explicit update broadcast to WidgetProvider carrying all of its current widget ids, so every
     * placed widget of this provider is refreshed, not only the one being configured.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Refreshes all existing widgets as soon as the screen opens, before any setting here
        // changes.
        sendUpdateBroadcast();

        setContentView(R.layout.activity_widget_configuration);

        addictionButton = findViewById(R.id.btnAddiction);
        displayModeButton = findViewById(R.id.btnDisplayMode);
        backgroundButton = findViewById(R.id.btnBackground);
        darknessButton = findViewById(R.id.btnDarkness);
        textSizeButton = findViewById(R.id.btnTextSize);
        widgetServiceSwitch = findViewById(R.id.swWidgetService);
        showNameSwitch = findViewById(R.id.swShowName);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        repository = new AddictionDatabase(WidgetConfigurationActivity.this);
        addictions = repository.getAddictions();

        // Initialized only when not already done, so reopening this screen does not repeat it.
        if(!PremiumManager.isInitialized()) {
            PremiumManager.initialize(this);
        }

        // Empty-state branch: the settings section is hidden and a notice is shown, and config
        // stays null.
        if (addictions.size() == 0) {
            LinearLayout llNoAddictions = findViewById(R.id.llNoAddictions);
            llNoAddictions.setVisibility(View.VISIBLE);

            Button btnApp = findViewById(R.id.btnApp);

            LinearLayout configSection = findViewById(R.id.llConfig);
            configSection.setVisibility(View.GONE);

            getSupportActionBar().setTitle("Countdown Time Widget");

            btnApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RESULT_CANCELED tells the widget host that configuration was abandoned;
                    // finish only schedules the close, so the store page can still be opened right
                    // after it.
                    setResult(RESULT_CANCELED);
                    finish();
                    StoreLauncher.openStorePage(WidgetConfigurationActivity.this, getPackageName());
                }
            });
        } else {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Without extras no widget id is known, so no config is loaded and no button gets a
            // listener.
            if (extras != null) {
                // A missing id falls back to INVALID_APPWIDGET_ID, which is then looked up like
                // any other id.
                int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                config = repository.getWidgetConfig(widgetId);
                // No stored config means a new widget: defaults are the first event, text size
                // index 0, darkness index 2, Summary mode and the name hidden; background keeps
                // WidgetConfig's own default.
                if (config == null) {
                    getSupportActionBar().setTitle("New Widget");
                    isNewWidget = true;
                    config = new WidgetConfig();
                    config.widgetId = widgetId;
                    // The list cannot be empty here, because the empty case took the branch above.
                    config.addictionId = addictions.get(0).id;
                    config.textSize = 0;
                    config.darkness = 2;
                    config.displayMode = Enums.DisplayMode.Summary;
                    config.showName = false;
                } else {
                    getSupportActionBar().setTitle("Edit Widget");
                    isNewWidget = false;
                }

                if (addictions != null && addictions.size() > 0) {
                    // Names are copied in list order, so a dialog index maps straight back to the
                    // event at the same position.
                    final String[] addictionNames = new String[addictions.size()];
                    for (int i = 0; i < addictions.size(); i++) {
                        addictionNames[i] = addictions.get(i).name;
                    }
                    addictionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigurationActivity.this);
                            builder.setTitle(R.string.addiction)
                                    .setItems(addictionNames, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int index) {
                                            Addiction addiction = addictions.get(index);
                                            if (addiction != null) {
                                                // The dialog index is the event's position in the
                                                // list, and the button label is then looked up again
                                                // by id.
                                                config.addictionId = addictions.get(index).id;
                                                updateAddictionText();
                                            }
                                        }
                                    });
                            builder.show();
                        }
                    });
                }

                displayModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigurationActivity.this);
                        builder.setTitle(R.string.display_mode)
                                .setItems(R.array.display_modes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int index) {
                                        // Enums maps the picked display_modes label to its mode.
                                        config.displayMode = Enums.parseDisplayMode(WidgetConfigurationActivity.this, getResources().getStringArray(R.array.display_modes)[index]);
                                        updateDisplayModeText();
                                    }
                                });
                        builder.show();
                    }
                });

                backgroundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigurationActivity.this);
                        builder.setTitle(R.string.background)
                                .setItems(R.array.widget_backgrounds, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int index) {
                                        // The raw index into widget_backgrounds is stored, the
                                        // same index updateBackgroundText reads back.
                                        config.background = index;
                                        updateBackgroundText();
                                    }
                                });
                        builder.show();
                    }
                });

                darknessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigurationActivity.this);
                        builder.setTitle(R.string.darkness)
                                .setItems(R.array.widget_darkness, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int index) {
                                        config.darkness = index;
                                        updateDarknessText();
                                    }
                                });
                        builder.show();
                    }
                });

                textSizeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigurationActivity.this);
                        builder.setTitle(R.string.text_size)
                                .setItems(R.array.widget_scale, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int index) {
                                        config.textSize = index;
                                        updateTextSizeText();
                                    }
                                });
                        builder.show();
                    }
                });

                // Defaults to on when the preference has never been saved.
                widgetServiceSwitch.setChecked(preferences.getBoolean("WidgetUpdateService", true));
                showNameSwitch.setChecked(config.showName);

                // The labels are filled in once here, after config has been loaded or built.
                updateAddictionText();
                updateDisplayModeText();
                updateBackgroundText();
                updateDarknessText();
                updateTextSizeText();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The done action is added only when events were loaded, so the empty-state screen shows
        // no menu items.
        if (addictions != null && addictions.size() > 0) {
            getMenuInflater().inflate(R.menu.menu_widget, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            saveWidget();
        } else if (id == android.R.id.home) {
            // Back leaves without saving and without setting RESULT_OK.
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
