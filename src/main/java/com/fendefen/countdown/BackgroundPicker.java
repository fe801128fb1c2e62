package com.fendefen.countdown;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The first page of DisplayActivity: the app's preset backgrounds (source App) or the images the
 * user uploaded into files/UploadImg (source Custom). A tap selects an image and previews it.
 */
public class BackgroundPicker extends Fragment {
    /** The images of one source, by position. */
    public static class Images<T> {
        private final List<T> images;

        Images(List<T> images) {
            this.images = images;
        }

        public T imageAt(int index) {
            return images.get(index);
        }

        int size() {
            return images.size();
        }
    }

    public Images<Integer> presetImages = new Images<>(Arrays.asList(R.drawable.bg_preset_1, R.drawable.bg_preset_2, R.drawable.bg_preset_3));
    public Images<String> customImages = new Images<>(new ArrayList<>());
    public Enums.BackgroundSource source = Enums.BackgroundSource.App;
    public int selectedIndex;
    private ListView imageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_background_picker, container, false);
        imageList = view.findViewById(R.id.lvImages);
        imageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        imageList.setOnItemClickListener((parent, row, position, id) -> select(position));
        view.findViewById(R.id.btnPresets).setOnClickListener(v -> showSource(Enums.BackgroundSource.App));
        view.findViewById(R.id.btnCustom).setOnClickListener(v -> showSource(Enums.BackgroundSource.Custom));
        Addiction addiction = ((DisplayActivity) requireActivity()).addiction;
        loadCustomImages();
        if (addiction.customBackground && customImages.images.contains(addiction.customBackgroundPath)) {
            source = Enums.BackgroundSource.Custom;
            selectedIndex = customImages.images.indexOf(addiction.customBackgroundPath);
        } else {
            selectedIndex = Math.max(0, presetImages.images.indexOf(getResources().getIdentifier(addiction.backgroundName, "drawable", requireContext().getPackageName())));
        }
        showList();
        return view;
    }

    private void loadCustomImages() {
        File[] files = new File(requireContext().getFilesDir(), "UploadImg").listFiles();
        ArrayList<String> paths = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) paths.add(file.getAbsolutePath());
        }
        customImages = new Images<>(paths);
    }

    private void showSource(Enums.BackgroundSource newSource) {
        source = newSource;
        selectedIndex = 0;
        showList();
        if (hasImages()) select(0);
    }

    private void showList() {
        ArrayList<String> names = new ArrayList<>();
        if (source == Enums.BackgroundSource.App) {
            for (int id : presetImages.images) names.add(getResources().getResourceEntryName(id));
        } else {
            for (String path : customImages.images) names.add(new File(path).getName());
        }
        imageList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        if (hasImages()) imageList.setItemChecked(selectedIndex, true);
        requireActivity().invalidateOptionsMenu();
    }

    private void select(int position) {
        selectedIndex = position;
        imageList.setItemChecked(position, true);
        String uri = source == Enums.BackgroundSource.App
                ? "drawable://" + presetImages.imageAt(position)
                : "file://" + customImages.imageAt(position);
        ((DisplayActivity) requireActivity()).loadBackgroundImage(uri);
    }

    public boolean hasImages() {
        return (source == Enums.BackgroundSource.App ? presetImages.size() : customImages.size()) > 0;
    }

    /** Lists the uploaded images again, after one was added or deleted. */
    public void refreshImages() {
        loadCustomImages();
        selectedIndex = Math.min(selectedIndex, Math.max(0, customImages.size() - 1));
        showList();
    }

    /** Deletes the selected upload; the preview shows the image selected after it, or none. */
    public void deleteSelected() {
        new File(customImages.imageAt(selectedIndex)).delete();
        refreshImages();
        if (hasImages()) select(selectedIndex);
        else ((DisplayActivity) requireActivity()).loadBackgroundImage(null);
    }
}
