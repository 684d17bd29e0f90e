/*
 * Robolectric tests of CUtilFile with native graphics, so bitmaps are really encoded and decoded.
 * One test checks the sample size chosen for a 320x240 target. The other round trips red JPEGs
 * through internal and external storage and expects null for a missing file or unmounted storage.
 */
package com.fennenex.radecfoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CUtilFileTest {

    /**
     * Solid red, so any pixel checked after the lossy JPEG round trip should still read strongly
     * red.
     */
    static Bitmap roja(int ancho, int alto) {
        Bitmap b = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    @Test
    public void inSampleSizeIsLargestPowerOfTwoKeepingBothSidesAtLeastRequested() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Each case is width, height and expected factor. 1600x1200 halves to 800x600 and then to
        // 400x300, both at least 320x240, so the factor is 4; 200x150 would be too small. For
        // 4000x300 a single halving gives a height of 150, below 240, so the factor stays 1.
        int[][] casos = {{320, 240, 1}, {639, 479, 1}, {640, 480, 2}, {1600, 1200, 4}, {4000, 300, 1}, {300, 4000, 1}};
        for (int[] c : casos) {
            o.outWidth = c[0];
            o.outHeight = c[1];
            assertEquals(c[0] + "x" + c[1], c[2], CUtilFile.calculateInSampleSize(o, 320, 240));
        }
    }

    @Test
    public void imagesSaveAndLoadInInternalAndExternalStorage() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(CUtilFile.saveImageToInternalStorage(roja(30, 20), "interna.jpg", app));
        assertEquals(30, CUtilFile.getImageTFromInternalStorage(app, "interna.jpg").getWidth());
        assertNull(CUtilFile.getImageTFromInternalStorage(app, "no_existe.jpg"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CUtilFile.saveImageToExternalStorage(roja(40, 10), "externa.jpg"));
        Bitmap leida = CUtilFile.getImageTFromExternalStorage(app, "externa.jpg");
        assertEquals(40, leida.getWidth());
        assertTrue(Color.red(leida.getPixel(20, 5)) > 200);
        assertEquals(40, CUtilFile.getImageTFromExternalStorageFullPath(app, CUtilFile.getPicturesDir() + "externa.jpg").getWidth());

        // After unmounting, the same file that loaded a moment ago gives null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(CUtilFile.getImageTFromExternalStorage(app, "externa.jpg"));
    }
}
