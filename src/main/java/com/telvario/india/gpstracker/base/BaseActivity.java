package com.telvario.india.gpstracker.base;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvario.india.gpstracker.R;

/**
 * Base of every screen: toolbar set-up and toasts.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Uses the layout's R.id.toolbar as the action bar, with the home (up) button shown. The home
     * button closes the screen like back does.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToastShort(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showToastLong(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    /**
     * Safe from any thread: off the main thread the toast is posted to it.
     */
    private void showToast(final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, text, duration).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, text, duration).show();
                }
            });
        }
    }
}
