package com.fendefen.countdown;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.utils.DurationCalculator;
import com.fendefen.countdown.utils.ScreenTracker;
import com.fendefen.countdown.utils.ThemeApplier;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.ResultCodes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Create-or-edit screen for one Addiction. A new entry reveals its sections one at a time through
 * Next. An existing entry shows all sections at once. The result carries the entry's id under
 * "adcID" with NEW_ADDICTION or EDITED_ADDICTION.
 */
public class AddictionActivity extends AppCompatActivity {
    ScrollView scrollView;
    private Calendar calendar;
    private TextView dateText, timeText;
    private int hour, minute;
    private EditText nameEdit;
    private EditText headingEdit;
    private Spinner displayModeSpinner;
    private Spinner headingSpinner;
    private Addiction addiction;
    LinearLayout nameLayout;
    LinearLayout displayLayout;
    LinearLayout headingLayout;
    LinearLayout timeLayout;
    RelativeLayout editLayout;
    Button nextButton;
    private AddictionDatabase addictionStore;
    private ArrayList<Addiction> addictions;
    private ScreenTracker screenTracker;
    private Toolbar toolbar;
    boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so that the inflated views use it.
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addiction_edit);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        addictionStore = new AddictionDatabase(this);
        addictions = addictionStore.getAddictions();
        Bundle bundle = getIntent().getExtras();
        // Callers must pass extras with "isNew". Edits must also pass "adcID".
        isNew = bundle.getBoolean("isNew");

        if (isNew) {
            getSupportActionBar().setTitle(getString(R.string.addNewAddiction));
            screenTracker = new ScreenTracker(this, "Addiction");
            // Reveals only the first hidden section. Each later press of Next reveals one more.
            Next(null);
        } else {
            getSupportActionBar().setTitle(getString(R.string.editExistingAddiction));
            String id = bundle.getString("adcID");
            addiction = addictionStore.getAddiction(id);
            screenTracker = new ScreenTracker(this, "AddictionEdit");
            revealAllLayouts();
        }
        // Runs after the edit branch has loaded addiction, because setupFields reads its fields
        // when not new.
        setupFields();
    }

    @Override
    protected void onDestroy() {
        // Leaving without saving must close the store too; closing it twice does no harm.
        addictionStore.close();
        super.onDestroy();
    }

    private void initViews() {
        scrollView = findViewById(R.id.svMain);
        nameEdit = findViewById(R.id.etnewName);
        headingEdit = findViewById(R.id.etnewHeading);
        displayModeSpinner = findViewById(R.id.spnDisplayMode);
        headingSpinner = findViewById(R.id.spnHeading);
        dateText = findViewById(R.id.tvDate);
        timeText = findViewById(R.id.tvTime);
        editLayout = findViewById(R.id.llAddictionEdit);
        nameLayout = findViewById(R.id.llName);
        displayLayout = findViewById(R.id.llDisplay);
        headingLayout = findViewById(R.id.llHeading);
        timeLayout = findViewById(R.id.llTime);
        nextButton = findViewById(R.id.btnNext);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action advances the form the same way the Next button does.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Next(null);
                    return true;
                }
                return false;
            }
        });
        headingEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Next(null);
                    return true;
                }
                return false;
            }
        });
    }

    private void setupFields() {
        calendar = Calendar.getInstance();
        if (isNew) {
            // A new entry defaults to this time tomorrow.
            calendar.add(Calendar.DATE, 1);
            headingEdit.setText(R.string.IHaveBeenCleanFor);
            String eventHeading = Enums.headingModeName(this, Enums.HeadingMode.EventName);
            String[] headingModes = getResources().getStringArray(R.array.heading_modes);
            // The spinner position is found by matching the localized label against
            // R.array.heading_modes, so the label must equal an entry in that array exactly.
            int position = -1;
            for (int i = 0; i < headingModes.length; i++) {
                if (headingModes[i].equals(eventHeading)) {
                    position = i;
                    break;
                }
            }
            headingSpinner.setSelection(position);
            String selectedHeadingMode = headingSpinner.getSelectedItem().toString();
            if (Enums.parseHeadingMode(this, selectedHeadingMode) != Enums.HeadingMode.TextHeading) {
                headingEdit.setVisibility(View.GONE);
            }
            headingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is used as an index into heading_modes, so that array's order
                    // must match the spinner's entries.
                    String mode = headingModes[position];
                    if (Enums.parseHeadingMode(AddictionActivity.this, mode) == Enums.HeadingMode.TextHeading) {
                        headingEdit.setVisibility(View.VISIBLE);
                    } else {
                        headingEdit.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            nameEdit.setText(addiction.name);
            headingEdit.setText(addiction.heading);
            String displayMode = Enums.displayModeName(this, addiction.displayMode);
            String[] displayModes = getResources().getStringArray(R.array.display_modes);
            int position = -1;
            for (int i = 0; i < displayModes.length; i++) {
                if (displayModes[i].equals(displayMode)) {
                    position = i;
                    break;
                }
            }
            displayModeSpinner.setSelection(position);

            String headingMode = Enums.headingModeName(this, addiction.headingMode);
            String[] headingModes = getResources().getStringArray(R.array.heading_modes);
            position = -1;
            for (int i = 0; i < headingModes.length; i++) {
                if (headingModes[i].equals(headingMode)) {
                    position = i;
                    break;
                }
            }
            headingSpinner.setSelection(position);
            String selectedHeadingMode = headingSpinner.getSelectedItem().toString();
            if (Enums.parseHeadingMode(this, selectedHeadingMode) != Enums.HeadingMode.TextHeading) {
                headingEdit.setVisibility(View.GONE);
            }
            headingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String mode = headingModes[position];
                    if (Enums.parseHeadingMode(AddictionActivity.this, mode) == Enums.HeadingMode.TextHeading) {
                        headingEdit.setVisibility(View.VISIBLE);
                    } else {
                        headingEdit.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Fields are copied into a fresh Calendar, so seconds and milliseconds keep the
            // current time's values. saveAddiction writes seconds as 0 regardless.
            int day = addiction.dateTime.dayOfMonth().get();
            int month = addiction.dateTime.monthOfYear().get();
            int year = addiction.dateTime.year().get();
            int hourOfDay = addiction.dateTime.hourOfDay().get();
            int minute = addiction.dateTime.minuteOfHour().get();
            calendar.set(Calendar.YEAR, year);
            // Calendar months start at 0, so one is subtracted. For example, 3 becomes 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
        }
        // From here on, hour and minute live outside the calendar. The time picker updates only
        // these fields, and saveAddiction reads them rather than the calendar.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        updateDateText();
        updateTimeText();
    }

    public void OnCalendar_Click(View view) {
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // DatePicker months are 0-based like Calendar's, so no shift is needed here.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateText();
            }
        };
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog date = new DatePickerDialog(this, dateSetListener, year, month, day);
        date.show();
    }

    public void OnTime_Click(View view) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int selectedMinute) {
                hour = hourOfDay;
                minute = selectedMinute;
                updateTimeText();
            }
        };
        // false shows a 12-hour clock. hourOfDay still arrives in the range 0–23.
        TimePickerDialog time = new TimePickerDialog(this, timeSetListener, hour, minute, false);
        time.show();
    }

    private void updateTimeText() {
        // For example, hour 7 and minute 5 become "07:05".
        timeText.setText(twoDigits(hour) + ":" + twoDigits(minute));
    }

    private void slideInView(final View view, long startOffset) {
        // The view is made visible before the animation starts so that the layout gives it a size
        // to animate into.
        view.setVisibility(View.VISIBLE);
        scrollView.computeScroll();
        scrollView.requestLayout();
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.addiction_edit_slide_in);
        // A start offset lets several sections slide in staggered rather than all at once.
        slideDown.setStartOffset(startOffset);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting the scroll defers it until after the pending layout pass, so fullScroll
                // sees the new content height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(slideDown);
    }

    private String twoDigits(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    private void updateDateText() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // Formats in the calendar's own zone so the shown date matches the fields set on it.
        dateFormat.setTimeZone(calendar.getTimeZone());
        dateText.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Each call reveals the first still-hidden section in the fixed order name, heading, display,
     * time. Once time is visible the button reads done, and the next call saves. Every call then
     * moves focus to the container and hides the keyboard.
     */
    public void Next(View view) {
        if (nameLayout.getVisibility() != View.VISIBLE) {
            slideInView(nameLayout, 0);
            nameEdit.clearFocus();
        } else if (headingLayout.getVisibility() != View.VISIBLE) {
            headingEdit.clearFocus();
            slideInView(headingLayout, 0);
        } else if (displayLayout.getVisibility() != View.VISIBLE) {
            slideInView(displayLayout, 0);
        } else if (timeLayout.getVisibility() != View.VISIBLE) {
            slideInView(timeLayout, 0);
            nextButton.setText(R.string.done);
        } else {
            saveAddiction();
        }
        editLayout.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editLayout.getWindowToken(), 0);
    }

    /**
     * Edit mode shows every section, each starting 100 ms after the previous one.
     */
    private void revealAllLayouts() {
        slideInView(nameLayout, 0);
        slideInView(headingLayout, 100);
        slideInView(displayLayout, 200);
        slideInView(timeLayout, 300);
        nextButton.setText(R.string.done);
    }

    public void saveAddiction() {
        String name = nameEdit.getText().toString();
        // The month is shifted back to start at 1, and seconds are always 0. The field order
        // matches the "dd/MM/yyyy/HH/mm/ss" pattern on the next line.
        String date = calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + "/" + hour + "/" + minute + "/0";
        org.joda.time.DateTime dateTime = org.joda.time.format.DateTimeFormat.forPattern("dd/MM/yyyy/HH/mm/ss").parseDateTime(date);
        Enums.DisplayMode displayMode = Enums.parseDisplayMode(this, displayModeSpinner.getSelectedItem().toString());
        Enums.HeadingMode headingMode = Enums.parseHeadingMode(this, headingSpinner.getSelectedItem().toString());
        EditText headingText = findViewById(R.id.etnewHeading);
        String heading = "";
        if (headingText != null) {
            heading = headingText.getText().toString();
        }
        // A new entry gets a random UUID id and fixed defaults for unit, filter, background,
        // reminders, milestones and active. An edit overwrites only the five fields this screen
        // shows, so all other stored data is kept.
        if (isNew) {
            DurationCalculator helper = new DurationCalculator();
            addiction = new Addiction();
            addiction.id = UUID.randomUUID().toString();
            addiction.dateTime = dateTime;
            addiction.displayMode = displayMode;
            addiction.headingMode = headingMode;
            addiction.heading = heading;
            addiction.name = name;
            addiction.unit = "$";
            addiction.filterOpacity = 35.0;
            addiction.filterColorName = getResources().getResourceEntryName(helper.defaultFilterColorResId());
            addiction.backgroundName = getResources().getResourceEntryName(helper.defaultBackgroundResId());
            addiction.reminders = new ArrayList<>();
            addiction.milestones = new ArrayList<>();
            addiction.active = true;
            addictionStore.addAddiction(addiction);
        } else {
            addiction.name = name;
            addiction.dateTime = dateTime;
            addiction.displayMode = displayMode;
            addiction.headingMode = headingMode;
            addiction.heading = heading;
            addictionStore.updateAddiction(addiction);
        }
        // The store is closed here because the activity finishes right after.
        addictionStore.close();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The id is returned so the caller can locate the saved entry.
        bundle.putSerializable("adcID", addiction.id);
        intent.putExtras(bundle);
        if (isNew)
            setResult(ResultCodes.NEW_ADDICTION, intent);
        else
            setResult(ResultCodes.EDITED_ADDICTION, intent);
        finish();
    }
}
