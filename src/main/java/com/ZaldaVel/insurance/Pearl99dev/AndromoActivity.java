package com.ZaldaVel.insurance.Pearl99dev;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity. onCreate() lets the subclass set its content view, then sets up the
 * toolbar (R.id.toolbar) when the subclass enables it, with Up shown only when a parent screen can
 * be reached, and hands the toolbar's colours to onToolbarSwatchReady(). The analytics names are
 * only computed by the subclasses; nothing sends them anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen exists to go Up to: true when one of the classes named in the
     * activity's getParentClassNamesArray() is part of the app. The name is the theme family the
     * caller was made for; it does not change the answer.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String name) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    try {
                        if (Activity.class.isAssignableFrom(Class.forName(className))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not part of this app: try the next one.
                    }
                }
            }
            return false;
        }
    }

    private boolean toolbarReady;
    /**
     * The toolbar's colours; -1 when the theme has no toolbar theme to take them from.
     */
    private int backgroundColor = -1;
    private int titleTextColor = -1;

    /**
     * Calls setContentView() with the subclass's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbarReady = true;
                int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
                if (themeResId != 0) {
                    backgroundColor = ThemeUtils.resolveTheme(this, themeResId);
                    titleTextColor = ThemeUtils.getTextColor(backgroundColor);
                    toolbar.setBackgroundColor(backgroundColor);
                    toolbar.setTitleTextColor(titleTextColor);
                }
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The subclass's onCreate() has built its views by now, so they can take the toolbar's
     * colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbarReady) {
            onToolbarSwatchReady(backgroundColor, titleTextColor);
        }
    }

    /**
     * Called once the toolbar is set up, with its background and title colours (-1 when unknown).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu() after it has inflated its own items with
     * inflater; the menu is shown unless the base says otherwise.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean superCreated) {
        return super.onCreateOptionsMenu(menu) || superCreated;
    }

    /**
     * Hook for loading ads after the screen is up; the ad stand-in shows none.
     */
    public void onDelayedAdLoad() {
    }
}
