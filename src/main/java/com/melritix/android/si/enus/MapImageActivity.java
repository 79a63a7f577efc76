/*
 * Shows the bundled map drawable in a TouchImageView, which handles zoom and panning, under a
 * toolbar titled with the map label, and logs a page view on creation. The up arrow and the back
 * key both end the screen through backAction.
 */
package com.melritix.android.si.enus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Display the map.
 *
 * through TouchImageView to change the zoom scale and translate of image
 */

public class MapImageActivity extends ParentActivity {

    TouchImageView mapImageView;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_image);
        logShowEvents(null, null, "Map Page");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.drawer_map);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mapImageView = (TouchImageView) findViewById(R.id.mapImageView);
        mapImageView.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.map));

        // per-language handling (currently none)
        String lan = getLocale(this);
        switch (lan) {
            case "en":

                break;
            case "zh":

                break;
            default:

                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish runs first; super then returns its own navigation result.
        backAction();
        return super.onSupportNavigateUp();
    }

    private void backAction() {
        MapImageActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back finishes directly without calling super, so it behaves the same as the up arrow.
        this.backAction();
    }
}
