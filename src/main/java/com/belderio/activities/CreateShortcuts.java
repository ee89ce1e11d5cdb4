/*
 * Lets a launcher pick a VPN profile and hands back a shortcut. onCreate fetches the profile
 * manager, onStart fills a plain list with each profile's name, and a tap looks the profile up by
 * the clicked row's text, puts the shortcut data into the result and finishes. The manager field
 * is set in onCreate and read by both later steps.
 */
package com.belderio.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belderio.LaunchVPN;
import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.core.ProfileManager;

import java.util.Collection;
import java.util.Vector;

public class CreateShortcuts extends ListActivity implements
        AdapterView.OnItemClickListener {
    private ProfileManager profiles;

    private void populateList() {
        ListView lv = getListView();

        Collection<VpnProfile> allvpn = profiles.getProfiles();
        Vector<String> vpnNames = new Vector<>();
        for (VpnProfile vpnProfile : allvpn)
            vpnNames.add(vpnProfile.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, vpnNames);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    private void createShortcut(VpnProfile profile) {

        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClass(this, LaunchVPN.class);
        // The shortcut starts LaunchVPN carrying the profile's UUID as a string, not its name.
        shortcutIntent.putExtra("com.belderio.shortcutProfileUUID", profile.getUuid().toString());

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, profile.getName());

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                this, R.mipmap.ic_launcher);

        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // The shortcut reaches the caller only as this activity's result; nothing is installed
        // here.
        setResult(RESULT_OK, intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profiles = ProfileManager.getInstance(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is matched back to a profile by its displayed name, so profiles sharing a name
        // resolve to whichever one getProfileByName returns.
        String vpnName = ((TextView) view).getText().toString();
        VpnProfile vp = profiles.getProfileByName(vpnName);
        createShortcut(vp);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt on every start, so it reflects the profiles as they are when the
        // activity becomes visible.
        populateList();
    }

}
