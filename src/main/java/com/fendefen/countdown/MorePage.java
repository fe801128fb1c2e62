package com.fendefen.countdown;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The second page of DisplayActivity: the colour filter over the background and its opacity.
 */
public class MorePage extends Fragment {
    private static final int[] FILTERS = {R.color.filter_black, R.color.filter_blue, R.color.filter_sepia};
    /** The index of the picked filter colour, -1 until one is picked. */
    public int selectedFilter = -1;
    private SeekBar opacityBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        DisplayActivity activity = (DisplayActivity) requireActivity();
        RadioGroup filters = view.findViewById(R.id.rgFilters);
        for (int i = 0; i < FILTERS.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText(getResources().getResourceEntryName(FILTERS[i]));
            button.setBackgroundColor(ContextCompat.getColor(activity, FILTERS[i]));
            button.setTextColor(0xFFFFFFFF);
            final int index = i;
            button.setOnClickListener(v -> selectedFilter = index);
            filters.addView(button);
        }
        opacityBar = view.findViewById(R.id.sbOpacity);
        opacityBar.setProgress((int) Math.round(activity.addiction.filterOpacity));
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                activity.setBackgroundFilterColor(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        activity.setBackgroundFilterColor(opacityBar.getProgress());
        return view;
    }

    public int getOpacity() {
        return opacityBar.getProgress();
    }

    /** The entry name of the picked colour resource. */
    public String getFilterColorName() {
        return getResources().getResourceEntryName(FILTERS[selectedFilter]);
    }
}
