package com.dalridex.doraemon.ringtones.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate applies the detail style, sets the layout through the
 * screen's setContentView() hook, and sets up the toolbar with Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The style laid over the theme of a detail screen.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
                int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
                final int textColor = toolbarTheme != 0
                        ? ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme)) : -1;
                // Posted, so the screen has finished onCreate and its views are there.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        onToolbarSwatchReady(ThemeAttrs.resolveColor(AndromoActivity.this, R.attr.colorPrimary), textColor);
                    }
                });
            } else {
                toolbar.hide();
            }
        }
    }

    /**
     * Called with the toolbar's background and text colours once the toolbar is set up.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean consumed) {
        return super.onCreateOptionsMenu(menu) || consumed;
    }

    /**
     * Up goes back to the parent screen, reusing it when it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Class<?> parent = Class.forName(getParentClassNamesArray()[0]);
                ActivityLauncher.launch(this, new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        /**
         * The parent is reachable when the screen runs with the material theme and its first
         * parent class is in the app.
         */
        public boolean isParentReachable(Activity activity, String themeType) {
            if (!"material".equals(themeType) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            try {
                return parents.length > 0 && Class.forName(parents[0]) != null;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
