/*
 * Checks BitmapUtils on real pixels: native graphics mode makes Robolectric decode, compress and
 * draw as the platform does. Each test picture is red with a 10×10 blue square at the top-left, so
 * where that square lands shows any rotation or mirror. The cases cover base64 both ways, turning
 * by screen orientation, scaled cropping, compression to a size limit, and saving to DCIM with a
 * media-scan broadcast.
 */
package com.wm.wmcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Red with a blue top-left corner, so turns and mirrors show. */
    private static Bitmap picture(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    private static boolean blue(Bitmap bitmap, int x, int y) {
        // These are loose bounds rather than one exact colour, so colour drift from lossy encoding
        // does not fail the check.
        return Color.blue(bitmap.getPixel(x, y)) > 200 && Color.red(bitmap.getPixel(x, y)) < 50;
    }

    @Test
    public void base64RoundTripKeepsThePicture() {
        Bitmap back = BitmapUtils.base64ToBitmap(BitmapUtils.bitmapToBase64(picture(64, 48)));
        assertEquals(64, back.getWidth());
        assertTrue(blue(back, 2, 2) && !blue(back, 40, 40));
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitTurnsTheCameraPictureAndMirrorsTheFrontOne() {
        Bitmap back = BitmapUtils.converBimap(app, picture(640, 480), false);
        Bitmap front = BitmapUtils.converBimap(app, picture(640, 480), true);
        assertEquals(480 + "x" + 640, back.getWidth() + "x" + back.getHeight());
        // the back turn is clockwise: the top-left corner goes to the top-right; the front one turns
        // it to the bottom-left and the mirror takes it to the bottom-right
        assertTrue(blue(back, 475, 2) && blue(front, 475, 635) && !blue(front, 2, 635));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLeavesThePictureAsItIs() {
        // In landscape even the front camera's picture keeps its size and corner, so it is neither
        // turned nor mirrored.
        Bitmap same = BitmapUtils.converBimap(app, picture(640, 480), true);
        assertEquals(640 + "x" + 480, same.getWidth() + "x" + same.getHeight());
        assertTrue(blue(same, 2, 2));
    }

    @Test
    public void cropScalesThenKeepsTheBottomLeft() {
        Bitmap picture = picture(400, 300);
        // The bottom three rows turn green, marking the picture's bottom edge so it can be found
        // in the crop.
        for (int x = 0; x < 400; x++) {
            picture.setPixel(x, 299, Color.GREEN);
            picture.setPixel(x, 298, Color.GREEN);
            picture.setPixel(x, 297, Color.GREEN);
        }
        Bitmap cropped = BitmapUtils.cropBitmap(picture, 200, 99);
        assertEquals(200 + "x" + 99, cropped.getWidth() + "x" + cropped.getHeight());
        // Green on the crop's last row shows that the bottom edge survives, and blue at (1,1)
        // shows that the left edge does too.
        assertTrue(Color.green(cropped.getPixel(0, 98)) > 200 && blue(cropped, 1, 1));
    }

    @Test
    public void compressionTakesTheFirstQualityUnderTheSize() {
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Seeded noise makes each run the same and compresses badly, so high qualities go
                // over 30 KB. The OR with 0xFF000000 makes every pixel opaque.
                noise.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        Bitmap small = BitmapUtils.compressBitmap(noise, 30);
        // the quality whose JPEG decodes to the same pixels, tried from the top down
        int quality = 100;
        // sameAs compares pixels, so re-encoding at 100, 90, 80 and so on finds the quality
        // compressBitmap used.
        while (!small.sameAs(decoded(noise, quality))) {
            quality -= 10;
        }
        // Sizes count in whole KB by integer division: 31,743 bytes counts as 30 and is within the
        // limit, while 31,744 counts as 31. The chosen quality must be the first step down that
        // fits, so the one 10 higher must not.
        assertTrue(size(noise, quality) / 1024 <= 30 && size(noise, quality + 10) / 1024 > 30);
    }

    private static int size(Bitmap bitmap, int quality) {
        return jpeg(bitmap, quality).length;
    }

    private static Bitmap decoded(Bitmap bitmap, int quality) {
        byte[] jpeg = jpeg(bitmap, quality);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Test
    public void savingFailsWithoutDcimElseWritesTheJpegAndAsksForAScan() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        // Before DCIM exists, saving throws IOException and broadcasts nothing. That is why get(0)
        // below finds the second save's scan intent.
        assertThrows(IOException.class, () -> BitmapUtils.saveToLocal(picture(64, 48), "shot", app));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        dcim.mkdirs();
        BitmapUtils.saveToLocal(picture(64, 48), "shot", app);
        File saved = new File(dcim, "shot.jpg");
        assertTrue(saved.length() > 0);
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }
}
