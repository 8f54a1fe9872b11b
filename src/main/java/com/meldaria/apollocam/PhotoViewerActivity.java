/*
 * Shows a list of image files as swipeable full-screen pages. The file paths, a file name and a
 * start index come from the launching intent's extras. Every file is decoded once, up front in
 * onCreate, into the shared imageS array. The inner adapter only reads that array, so the array
 * must be filled before the adapter is attached. A file whose decode throws leaves a null slot,
 * and its page shows no image.
 */
package com.meldaria.apollocam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torsavio.cloud.Tools;

import java.util.List;

public class PhotoViewerActivity extends AppCompatActivity {
    private ViewPager awesomePager;
    private MyPagerAdapter awesomeAdapter;
    private final static int DEFAULT_LIST_SIZE = 20;
    List<String> IMAGE_FILES = null;
    private String mFileName;
    private int index_Image_Files;
    private Drawable[] imageS = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            System.gc();

            Bundle bundle = this.getIntent().getExtras();
            IMAGE_FILES = bundle.getStringArrayList("Image_files");
            mFileName = bundle.getString("filename");
            index_Image_Files = bundle.getInt("index_Image_Files");

            // One slot per path; getCount returns this length, so the pager has exactly as many
            // pages as there are paths, including ones that failed to decode.
            imageS = new Drawable[IMAGE_FILES.size()];
            for (int i = 0; i < IMAGE_FILES.size(); i++) {
                try {
                    String str = IMAGE_FILES.get(i);
                    ImageView imageView = new ImageView(this.getApplicationContext());
                    // Each file is decoded at the power-of-two scale that first fits the
                    // screen, so a list of full-resolution photos fits in memory.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so the sample size can be picked before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(str, options);
                    DisplayMetrics screen = this.getResources().getDisplayMetrics();
                    options.inSampleSize = 1;
                    // For example, a 4000x3000 photo on a 1080x1920 screen: 4000/1 and 4000/2 both
                    // exceed 1080, but 4000/4 = 1000 and 3000/4 = 750 fit, so inSampleSize ends at
                    // 4.
                    while (options.outWidth / options.inSampleSize > screen.widthPixels
                            || options.outHeight / options.inSampleSize > screen.heightPixels) {
                        options.inSampleSize *= 2;
                    }
                    // Must be reset, or the second decodeFile would again return only bounds and
                    // no bitmap.
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(str, options);
                    BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);

                    imageS[i] = drawable;
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }

            setContentView(R.layout.photo_viewer);

            awesomeAdapter = new MyPagerAdapter();

            awesomePager = findViewById(R.id.awesomepager);

            awesomePager.setAdapter(awesomeAdapter);
            // Set after setAdapter so the index refers to pages that already exist.
            awesomePager.setCurrentItem(index_Image_Files);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageS.length;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.photo_viewer_page, null);

                ImageView image = view.findViewById(R.id.imageId);
                image.setImageDrawable(imageS[position]);
                ((ViewPager) container).addView(view, 0);

                return view;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem uses the view as its own key.
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so pages are rebuilt from imageS after a restore.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
