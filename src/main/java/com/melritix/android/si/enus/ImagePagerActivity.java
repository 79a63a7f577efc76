/*
 * Builds a ViewPager in code whose adapter makes one TouchImageView per URI string, decoding each
 * image with 1920 as GetBitmapFromUri's size argument, and removes pages as the pager discards
 * them.
 */
package com.melritix.android.si.enus;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-screen, swipeable and zoomable viewer of the images whose file URIs come in extra "img".
 */
public class ImagePagerActivity extends ParentActivity {

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] images = getIntent().getStringArrayExtra("img");
        pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing "img" extra gives an empty pager instead of a crash.
                return images == null ? 0 : images.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check is
                // enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TouchImageView image = new TouchImageView(ImagePagerActivity.this, null);
                // Each image is decoded on the main thread at the moment the pager creates its
                // page, including the neighbouring pages it keeps ready.
                image.setImageBitmap(GetBitmapFromUri.getBitmapFromUri(Uri.parse(images[position]), ImagePagerActivity.this, 1920));
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object is the TouchImageView returned by instantiateItem, so it can be
                // removed directly.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
