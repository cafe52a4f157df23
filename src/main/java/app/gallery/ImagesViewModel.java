/*
 * Scans the regular files in StampConfig.photoDir on a new background thread each time loadImages
 * runs, and publishes them as HistoryEntry items through the images LiveData. The constructor
 * starts the first scan. postValue delivers each finished list to observers on the main thread,
 * and a later scan replaces the earlier list whole.
 */
package app.gallery;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.HistoryEntry;
import app.stamp.util.StampConfig;

/**
 * The app's photos in StampConfig.photoDir, newest first. Each entry's label is the file's path
 * and its timestamp the file's time.
 */
public class ImagesViewModel extends ViewModel {

    public final MutableLiveData<List<HistoryEntry>> images = new MutableLiveData<>();

    public ImagesViewModel() {
        loadImages();
    }

    /**
     * Lists the folder again off the main thread and posts the result, e.g. after a delete.
     */
    public void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<HistoryEntry> entries = new ArrayList<>();
                File[] files = StampConfig.photoDir.listFiles();
                // listFiles returns null when the folder is missing or unreadable, and an empty
                // list is then posted.
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            // Directories are skipped. entries.size() numbers the files 0, 1, 2 in
                            // listing order, before the sort.
                            entries.add(new HistoryEntry(entries.size(), file.getAbsolutePath(), file.getAbsolutePath(), file.lastModified()));
                        }
                    }
                }
                // The order comes from HistoryEntry's compareTo.
                Collections.sort(entries);
                images.postValue(entries);
            }
        }).start();
    }
}
