/*
 * Shows the image files as pages of a full-screen ViewPager on black. Each page is one ImageView,
 * made when the pager asks for that page and removed from the container when the pager drops it.
 * The adapter reads the path list taken from the intent when the screen is created.
 */
package com.evsanor.pressreader.android;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A gallery of pictures from a page, one at a time, swiped through. The pictures are files,
 * given by their paths in the "resource_ids" extra.
 */
public class ArticleImageGallery extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> paths = getIntent().getStringArrayListExtra("resource_ids");
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Without the extra the pager has no pages, so instantiateItem never reads the
                // null list.
                return paths != null ? paths.size() : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView that instantiateItem returns, so
                // comparing identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ArticleImageGallery.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // decodeFile returns null for a file it cannot decode, and that page is then left
                // blank.
                image.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
