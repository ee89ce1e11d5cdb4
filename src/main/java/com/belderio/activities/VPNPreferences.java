/*
 * Edits one VPN profile, identified by a UUID extra keyed by the package name, in a pager holding
 * an allowed-apps tab. onCreate resolves the UUID from saved state or the intent, loads the
 * profile, builds the pager and sets an OK result. onResume reloads the profile from the intent
 * and switches the result to RESULT_FIRST_USER when the profile is missing or needs a reload.
 * onBackPressed restores OK only when neither holds, and onSaveInstanceState keeps the UUID so
 * recreation edits the same profile.
 */
package com.belderio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.core.ProfileManager;
import com.belderio.profile.AllowedAppsFragment;
import tabs.TabPagerAdapter;

public class VPNPreferences extends BaseActivity {
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private TextView statusView,versionView;
    private String profileUuid;
    private VpnProfile profile;
    private void hideActionBar(){
        ActionBar actionbar = getSupportActionBar();
        actionbar.setElevation(0.0F);
        actionbar.hide();

    }
    /**
     * Returns the launching intent as an OK result, carrying the profile UUID extra back, unless
     * onResume asked for a reload (RESULT_FIRST_USER).
     */
    @Override
    public void onBackPressed() {
        if (profile != null && !profile.reloadRequired) {
            setResult(Activity.RESULT_OK, getIntent());
        }
        super.onBackPressed();
    }
    private void loadProfileFromIntent() {
        Intent i = getIntent();
        if (i != null) {
            String uuid = i.getStringExtra(this.getPackageName() + ".profileUUID");
            if (uuid == null){
                // Without the direct extra, the UUID is looked for in the
                // :android:show_fragment_args bundle under the same key.
                uuid = getIntent().getBundleExtra(":android:show_fragment_args").getString(this.getPackageName()+ ".profileUUID");
            }
            if (uuid != null) {
                profileUuid = uuid;
                profile = ProfileManager.getProfileByUuid(this, profileUuid);
            }
        }
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        // A saved UUID overrides the intent's, so a recreated activity keeps showing the profile
        // it had.
        profileUuid = getIntent().getStringExtra(this.getPackageName() + ".profileUUID");
        if (savedInstanceState != null) {
            String savedUuid = savedInstanceState.getString(this.getPackageName() + ".profileUUID");
            if (savedUuid != null) profileUuid = savedUuid;
        }
        profile = ProfileManager.getProfileByUuid(this, profileUuid);
        // The title is set only when the profile was found; otherwise the default title stays.
        if (profile != null) setTitle(getString(R.string.edit_profile_title, profile.getName()));

        // BaseActivity's onCreate runs here, before setContentView, which its window feature
        // request requires.
        super.onCreate(savedInstanceState);


        setContentView(R.layout.main_activity);
        hideActionBar();


        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
        statusView = (TextView) findViewById(R.id.status);
        versionView = (TextView) findViewById(R.id.version);

        statusView.setText("Please wait...");
        versionView.setText("Version 3.0.60");

        statusView.setVisibility(View.VISIBLE);
        versionView.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        // The pager's tab fragments get the UUID through these arguments, under the same
        // package-based key.
        args.putString(this.getPackageName() + ".profileUUID", profileUuid);
        pagerAdapter.setArguments(args);
        pagerAdapter.addTab(R.string.vpn_allowed_apps, AllowedAppsFragment.class);

        pager.setAdapter(pagerAdapter);

        pager.setVisibility(View.VISIBLE);
        // OK with the launching intent is the default result, until onResume finds a reason to
        // replace it.
        setResult(Activity.RESULT_OK, getIntent());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vpnpreferences_menu,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        loadProfileFromIntent();
        // The result switches to RESULT_FIRST_USER when no profile was found or reloadRequired is
        // set; onBackPressed leaves it unchanged in those same cases.
        if(profile == null || profile.reloadRequired) {
            setResult(Activity.RESULT_FIRST_USER);
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        // Saving the UUID lets onCreate prefer it over the intent after recreation.
        outState.putString(this.getPackageName() + ".profileUUID",profileUuid);
        super.onSaveInstanceState(outState);
    }
    @Override protected void onStop() {
        super.onStop();
    }
}
