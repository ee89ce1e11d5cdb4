/*
 * Shows one directory at a time, keeping a list of Files parallel to the adapter's display strings
 * so that a clicked position maps back to its File. The start directory comes from FileSelect's
 * start path on the first view and is kept in currentDir when the view is re-created. Clicking a
 * file hands its path to FileSelect, either to import or as a plain path.
 */
package com.belderio.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belderio.activities.FileSelect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File explorer tab of FileSelect: lists a directory ("../" first, directories end in "/");
 * a directory is entered, a file is imported (or its path returned when inline is disabled).
 */
public class FileExplorerFragment extends Fragment {
    private boolean inlineDisabled;
    private File currentDir;
    /**
     * Index-aligned with the adapter's entries: showDir clears and fills both together.
     */
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    public void setInlineDisabled() {
        inlineDisabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on the first view; a re-created view reopens the directory last shown.
        if (currentDir == null) {
            File start = new File(((FileSelect) getActivity()).getStartPath());
            // A file path starts in its parent directory, and a path with no parent falls back to
            // the root.
            currentDir = start.isDirectory() ? start : start.getParentFile();
            if (currentDir == null)
                currentDir = new File("/");
        }
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(entries.get(position));
            }
        });
        showDir(currentDir);
        return listView;
    }

    private void open(File file) {
        if (file.isDirectory()) {
            showDir(file);
        } else if (inlineDisabled) {
            ((FileSelect) getActivity()).returnPath(file.getPath());
        } else {
            ((FileSelect) getActivity()).importFile(file.getPath());
        }
    }

    private void showDir(File dir) {
        currentDir = dir;
        entries.clear();
        adapter.clear();
        // The root has no parent and so gets no "../" entry.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("../");
        }
        // listFiles returns null for an unreadable directory, which then shows only the parent
        // entry.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted by path, which within one directory means by name, with directories and files
            // mixed together.
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }
}
