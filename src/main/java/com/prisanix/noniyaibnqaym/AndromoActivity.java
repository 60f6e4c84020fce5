package com.prisanix.noniyaibnqaym;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, uses the layout's
 * toolbar as the action bar and navigates up to the parent named in getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen sets its own window colours; the base sets none. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Activity class names, relative to the package, e.g. "Podcast23784". */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Receives the toolbar's background and title colours, -1 for each one that is unknown. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchText) {
    }

    /** Hook for loading ads after the screen is shown; no ad service here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Runs after the subclass's onCreate, so its views (e.g. inflated stubs) exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        int textColor = -1;
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) color = ((ColorDrawable) background).getColor();
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    textColor = ((TextView) child).getCurrentTextColor();
                    break;
                }
            }
        }
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called at the end of a subclass's onCreateOptionsMenu; returns display. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            final Class<?> parent = ParentNavigation.findParent(this);
            if (parent != null) {
                final Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentNavigation {

        /** True for the "material" style when the activity's parent class exists. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }

        /**
         * The entry of getParentClassNamesArray that the activity's simple name starts with,
         * followed by '_', else the first entry; null when there is none or no such activity class.
         */
        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) return null;
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null || names.length == 0) return null;
            final String simpleName = activity.getClass().getSimpleName();
            String parentName = names[0];
            for (String name : names) {
                if (name != null && name.length() > 0 && simpleName.startsWith(name + "_")) {
                    parentName = name;
                    break;
                }
            }
            try {
                final Class<?> parent = Class.forName(AndromoActivity.class.getPackage().getName() + "." + parentName);
                return Activity.class.isAssignableFrom(parent) ? parent : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
