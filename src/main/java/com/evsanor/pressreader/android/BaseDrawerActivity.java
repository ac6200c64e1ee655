package com.evsanor.pressreader.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import com.evsanor.pressreader.android.se.SeConfig;
import com.evsanor.pressreader.android.view.DrawerLayoutEx;

/**
 * An activity with the side menu. The menu wraps the screen: the layout given to setContentView
 * goes into the menu's content frame (id content_frame), and the action bar's home button opens
 * the menu unless the screen locks it closed.
 */
public class BaseDrawerActivity extends BaseActivity {
    /** The side menu around the screen's content; null until setupViews() or setContentView. */
    public DrawerLayoutEx drawer;
    /**
     * Null until setupViews() runs; every use checks for that first.
     */
    private ActionBarDrawerToggle drawerToggle;

    /** Puts the side menu in place, once; the screen's views then go into content_frame. */
    protected void setupViews() {
        // Makes setupViews() run once, since every setContentView call passes through it.
        if (drawer != null) {
            return;
        }
        // The se edition has its own side menu.
        drawer = PressReaderApp.App.getConfig() instanceof SeConfig
                ? com.evsanor.pressreader.android.se.view.DrawerLayoutEx.create(this) : DrawerLayoutEx.create(this);
        // Calls the activity's own setContentView. The override in this class would put the drawer
        // into its own content frame.
        super.setContentView(drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawer.drawerLayout,
                R.string.abc_action_bar_home_description, R.string.abc_action_bar_home_description) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The menu's first-run tip shows beside it the first time it opens.
                drawer.tooltipController.showDelayed(0);
            }
        };
        // The toggle listens to the drawer, so the home indicator follows the drawer as it slides.
        drawer.setDrawerListener(drawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        setupViews();
        drawer.setContentLayout(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        setupViews();
        drawer.setContentLayout(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays null when a subclass never calls setContentView.
        if (drawerToggle != null) {
            // A screen that locks the menu closed in onCreate shows the up arrow instead.
            drawerToggle.setDrawerIndicatorEnabled(!isDrawerLocked());
            // Runs after the saved state has been restored, so the indicator matches a drawer that
            // was reopened.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the menu locked, the home button goes to super as an ordinary up action.
        if (drawerToggle != null && !isDrawerLocked() && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the activity only when the menu is already
        // closed.
        if (drawer != null && drawer.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawer.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Needs drawer to be set; the callers check drawerToggle first, and it is only set together
     * with drawer.
     */
    private boolean isDrawerLocked() {
        return drawer.drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }
}
