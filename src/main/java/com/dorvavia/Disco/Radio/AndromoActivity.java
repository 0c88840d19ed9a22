/*
 * Sets up every station screen. onCreate installs the station's layout and turns its toolbar into
 * the action bar. onPostCreate reads the toolbar's colors for onToolbarSwatchReady and then posts
 * onDelayedAdLoad, so the ad load comes after the screen is ready. The options menu gets a
 * "Stations" submenu with one item per class name of getParentClassNamesArray().
 * onOptionsItemSelected maps a chosen item back to its class by index and starts it. ParentChecker
 * decides reachability by checking the activity's own class name against
 * R.array.activity_000_classes.
 */
package com.dorvavia.Disco.Radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.Arrays;

/**
 * The base of every station screen. onCreate lets the station set its layout (setContentView()),
 * then makes the layout's R.id.toolbar the action bar. Once the station's onCreate is done,
 * onToolbarSwatchReady passes it the toolbar's colors, and onDelayedAdLoad runs after that.
 * <p>
 * Navigation between stations: the options menu holds a "Stations" submenu that lists every
 * class of getParentClassNamesArray() (R.array.activity_000_classes) by its station title;
 * choosing one starts that activity. The submenu is added by onCreateOptionsMenu(inflater, menu,
 * handled) when isParentReachable().
 * <p>
 * Analytics go nowhere: there is no analytics service, so the analytics names are not sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the station's layout, which holds R.id.toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    /**
     * Whether the layout's R.id.toolbar serves as the action bar; without it the toolbar is hidden.
     */
    protected boolean isToolbarEnabled() {
        // Stations override this to false to keep R.id.toolbar hidden and leave the action bar to
        // the theme.
        return true;
    }

    /**
     * True for a screen below another one: its toolbar then shows the up arrow, which closes it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the screen colors its window itself. The stations leave the window to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The fully qualified class names of the screens the navigation offers.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the navigation to the screens of getParentClassNamesArray() is offered here.
     */
    protected abstract boolean isParentReachable();

    /**
     * Called after onCreate with the toolbar's background color (colorPrimary of the theme) and
     * the color of text on the toolbar (its theme's primary text color); either is -1 when the
     * theme does not give it or there is no toolbar.
     */
    protected abstract void onToolbarSwatchReady(int defaultColor, int toolbarTextOptimalColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Looked up only after setContentView(), since the layout that holds the toolbar must be
        // inflated first; a layout without R.id.toolbar skips all action bar setup.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shown here is handled in onOptionsItemSelected, which finishes
                    // the screen only when isDetailActivity() is true as well.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
                }
            } else {
                // GONE rather than INVISIBLE, so the hidden toolbar takes no room in the layout.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is the value sent when a color can't be resolved; both stay -1 when the toolbar is
        // disabled or missing.
        int defaultColor = -1;
        int textColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            TypedValue value = new TypedValue();
            // resolveRefs is true, so a reference to a color resource is followed to its value.
            // The type range check then accepts only a plain color int; any other kind of value
            // leaves -1.
            if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                defaultColor = value.data;
            }
            // The text color is read from the toolbar's own context, so a toolbar theme applied to
            // it can change the result. It is read only when R.attr.toolbar_theme resolves to a
            // non-zero value.
            if (ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme) != 0) {
                textColor = ThemeUtils.getTextColor(toolbar.getContext());
            }
        }
        // Called on every creation, including recreation after a rotation, so the station must
        // tolerate repeated calls.
        onToolbarSwatchReady(defaultColor, textColor);
        // Posting defers the ad load to a later turn of the main looper, after onPostCreate and
        // the rest of the current setup have returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A screen that called finish() before the posted runnable ran never loads its ad.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Runs once after the screen is set up, for the station to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the station's title in the toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the station's options menu: unless handled, adds the "Stations" submenu when
     * isParentReachable(). Returns true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // When handled is true the caller has already filled the menu, and no submenu is added.
        if (!handled && isParentReachable()) {
            // The submenu is appended each time this runs, so it must be called only once per
            // menu.
            SubMenu stations = menu.addSubMenu(Menu.NONE, R.id.stations_menu, Menu.NONE, R.string.menu_stations);
            String[] classNames = getParentClassNamesArray();
            for (int i = 0; i < classNames.length; i++) {
                // Item ids are Menu.FIRST + i and the order is i. The titles come from
                // StationNames by the same index i, so the station names must follow the order of
                // the class array.
                stations.add(R.id.station_navigation, Menu.FIRST + i, i, StationNames.getName(this, i));
            }
        }
        // The inflater parameter is never used; the result is whatever
        // Activity.onCreateOptionsMenu returns.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts the station chosen in the "Stations" submenu; the up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items of the station_navigation group are taken as stations, so other menu items
        // with small ids are never mistaken for one.
        if (item.getGroupId() == R.id.station_navigation) {
            String[] classNames = getParentClassNamesArray();
            // This reverses the id scheme of onCreateOptionsMenu. Menu.FIRST is 1, so item id 3
            // gives index 2, the third class name.
            int index = item.getItemId() - Menu.FIRST;
            // The array is read again here, so an id beyond its current length falls through
            // instead of throwing.
            if (index >= 0 && index < classNames.length) {
                Intent intent = new Intent();
                // The class is resolved inside this app's own package.
                intent.setClassName(this, classNames[index]);
                startActivity(intent);
                return true;
            }
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        // Items not handled above go to the framework, which returns false for them by default.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity can reach its parents, the screens of the navigation.
     */
    public static class ParentChecker {

        /**
         * True when the navigation (R.array.activity_000_classes) lists activity's class, so its
         * "Stations" submenu can reach every station. style names the kind of navigation; the
         * stations pass "material", the toolbar's menu, the only kind there is.
         */
        public boolean isReachable(Activity activity, String style) {
            String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
            // The runtime class's fully qualified name must match an entry exactly. A subclass of
            // a listed activity is not found.
            return Arrays.asList(classNames).contains(activity.getClass().getName());
        }
    }
}
