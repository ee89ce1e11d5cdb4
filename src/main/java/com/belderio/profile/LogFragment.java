/*
 * Shows the shared log in a list that scrolls to each new line. The view starts from a copy of the
 * lines kept so far and registers for new ones. New lines may arrive on any thread and are posted
 * to the main looper. The listener is removed and the adapter dropped when the view goes away.
 */
package com.belderio.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belderio.core.VpnStateManager;

import java.util.ArrayList;

/**
 * The connection log: the lines kept by VpnStateManager, with new lines added as they come.
 */
public class LogFragment extends Fragment implements VpnStateManager.LogListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // Always scrolls, so the newest line stays in view.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The adapter adds to the list it is given, so it gets its own.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<String>(VpnStateManager.getLogLines()));
        listView.setAdapter(adapter);
        // Registered once per view and removed in onDestroyView.
        VpnStateManager.addLogListener(this);
        return listView;
    }

    @Override
    public void onDestroyView() {
        VpnStateManager.removeLogListener(this);
        // Nulled so that a post still queued after the view is gone finds no adapter and drops its
        // line.
        adapter = null;
        listView = null;
        super.onDestroyView();
    }

    /** May come from any thread: the line is added on the UI thread. */
    @Override
    public void newLog(final String line) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.add(line);
            }
        });
    }
}
