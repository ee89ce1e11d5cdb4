/*
 * Lists every installed app, sorted by label, with one checkbox per app bound to the profile's
 * allowedApps set. The profile is looked up by UUID each time the view is created. Each toggle
 * edits the set and at once writes the whole profile file through ProfileManager. Without a
 * matching profile, every box is shown disabled and unchecked.
 */
package com.belderio.profile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belderio.VpnProfile;
import com.belderio.core.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The installed apps, each with a check that says whether the profile's VPN is allowed for it;
 * a change is saved into the profile named by the com.belderio.profileUUID argument.
 */
public class AllowedAppsFragment extends Fragment {
    private VpnProfile profile;
    /**
     * Refilled in each onCreateView and read by the adapter by position.
     */
    private final List<App> apps = new ArrayList<App>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        String uuid = getArguments() == null ? null : getArguments().getString("com.belderio.profileUUID");
        profile = ProfileManager.getProfileByUuid(context, uuid);

        PackageManager pm = context.getPackageManager();
        apps.clear();
        // Flags 0 lists every installed application; labels are loaded once here so that sorting
        // and the rows can reuse them.
        for (ApplicationInfo info : pm.getInstalledApplications(0))
            apps.add(new App(info.loadLabel(pm), info.packageName));
        Collections.sort(apps, new Comparator<App>() {
            @Override
            public int compare(App a, App b) {
                // Compares label text case-insensitively, so "apple" sorts before "Banana".
                return a.label.toString().compareToIgnoreCase(b.label.toString());
            }
        });

        ListView listView = new ListView(context);
        listView.setAdapter(new AppAdapter(context));
        return listView;
    }

    private static class App {
        final CharSequence label;
        final String packageName;

        App(CharSequence label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }
    }

    private class AppAdapter extends BaseAdapter {
        private final Context context;

        AppAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id because the rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are bare CheckBoxes, so a recycled view is reused only when it is one.
            CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
            final String packageName = apps.get(position).packageName;
            // The old listener is removed first, so that setChecked on a recycled row does not
            // fire it and save a change for the row's previous package.
            box.setOnCheckedChangeListener(null);
            box.setText(apps.get(position).label);
            // A disabled box cannot be toggled by the user, so the listener below only runs when a
            // profile exists.
            box.setEnabled(profile != null);
            box.setChecked(profile != null && profile.allowedApps.contains(packageName));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked)
                        profile.allowedApps.add(packageName);
                    else
                        profile.allowedApps.remove(packageName);
                    // Each toggle rewrites the profile file; the map holds this same object, so no
                    // addProfile call is needed.
                    ProfileManager.getInstance(context).saveProfile(context, profile);
                }
            });
            return box;
        }
    }
}
