/*
 * Hosts a LogFragment in the log_window container, with an up button in the action bar. The
 * fragment is added only on a fresh start, because after recreation the fragment manager restores
 * the earlier one, and adding again would stack a second copy.
 */
package com.belderio.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.belderio.R;
import com.belderio.profile.LogFragment;

public class LogWindow extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_window);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        if (savedInstanceState== null) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	
        	LogFragment logFragment =  new LogFragment();
        	ft.add(R.id.container,logFragment);
        	
        	ft.commit();
        }
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
