/*
 * Robolectric test that writes PNG files into a temporary folder, starts PhotoViewerActivity with
 * their paths and a start index in its intent, and checks which bitmap each ViewPager page shows.
 * Image makes files whose widths tell them apart, and ShownBitmap reads the page that is on
 * screen. The main looper is idled after every page change so that work queued on the main thread
 * runs before any page is read.
 */
package com.meldaria.apollocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a width x 10 PNG into the temporary folder and returns its path; the width is the
     * value the test later reads back to tell which file a page is showing.
     */
    private String Image(String name, int width) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file.getPath();
    }

    @Test
    public void opensAtTheIndexAndPagesShowTheirFiles() throws Exception {
        ArrayList<String> files = new ArrayList<>();
        files.add(Image("a.png", 11));
        // A path that is never created, so page 1 refers to a file that does not exist; the test
        // expects the bitmap shown there to be null.
        files.add(new File(folder.getRoot(), "missing.png").getPath());
        files.add(Image("c.png", 1000));
        // The list, a file name and start index 2 go in as extras, and the test expects the pager
        // to open on index 2 (c.png).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putStringArrayListExtra("Image_files", files)
                .putExtra("filename", "c.png")
                .putExtra("index_Image_Files", 2);
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();

        // Runs the tasks queued on the main looper so that the pager has laid out its pages and
        // set their images before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.awesomepager);
        assertEquals(2, pager.getCurrentItem());
        // Scaled by a power of two to fit the 320 pixel wide screen.
        assertEquals(250, ShownBitmap(pager).getWidth());
        // Passing false for smoothScroll jumps straight to the page, so after idling the scroll
        // offset already equals that page's left edge, which is what ShownBitmap matches on.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        // The 11 pixel wide image is narrower than the screen, so it keeps its width.
        assertEquals(11, ShownBitmap(pager).getWidth());
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShownBitmap(pager));
    }

    /** The bitmap of the page that the pager has scrolled to. */
    private static Bitmap ShownBitmap(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager also keeps neighbouring pages as children; the one whose left edge equals
            // the scroll offset is the one on screen.
            if (page.getLeft() == pager.getScrollX()) {
                return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageId)).getDrawable()).getBitmap();
            }
        }
        // Fails the test when no child lines up with the scroll offset, for example while the
        // pager is still between pages.
        throw new AssertionError("no page at " + pager.getScrollX());
    }
}
