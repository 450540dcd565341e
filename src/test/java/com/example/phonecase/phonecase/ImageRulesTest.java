package com.example.phonecase.phonecase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.example.phonecase.phonecase.filter.BitmapToCacheExample;
import com.example.phonecase.phonecase.filter.FilterUtils;
import com.example.phonecase.phonecase.utils.ImageModUtils;
import com.ixlatix.locksdk.LockControlSdk;
import com.ixlatix.locksdk.SdkSpecCreator;
import com.ixlatix.locksdk.nfc.BitmapDither;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import casestandin.PhoneCaseTag;

import java.util.Arrays;

/**
 * The picture rules under the editor and the push: the filter table, the packings, the dither.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
    private static final int RED = Color.RED;
    private static final int WHITE = Color.WHITE;
    private static final int BLACK = Color.BLACK;
    private static final int YELLOW = Color.YELLOW;

    /**
     * A bitmap of the given width whose pixels, row by row, are the given colours.
     */
    private static Bitmap pixels(int width, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, colors.length / width, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, colors.length / width);
        return bitmap;
    }

    private static int[] pixelsOf(Bitmap bitmap) {
        int[] result = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(result, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void theFilterMapsEachPixelThroughItsTileOfTheTable() {
        Bitmap lut = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        lut.eraseColor(BLACK);
        // (20, 40, 12) divided by the step 4 is (5, 10, 3): tile column 2, row 1, so x 131, y 69.
        lut.setPixel(131, 69, WHITE);
        // White reaches the table's last pixel.
        lut.setPixel(511, 511, RED);
        Bitmap result = FilterUtils.applyLutToBitmap(pixels(3, Color.rgb(20, 40, 12), WHITE, BLACK), lut);
        assertArrayEquals(new int[]{0x55FFFFFF, 0x55FF0000, 0x55000000}, pixelsOf(result));
    }

    @Test
    public void sixColourPackingPutsTwoPixelsInEachByteByRowOrColumn() {
        // A row is read from the right: green 6 and white 1 share the first byte, red 3 starts
        // the next; the colour codes are black 0, white 1, yellow 2, red 3, blue 5, green 6.
        assertArrayEquals(bytes(0x61, 0x30), ImageModUtils.bitmapToBytes(pixels(3, RED, WHITE, Color.GREEN), 6, 0, 0, 0, 0));
        assertArrayEquals(bytes(0x50, 0x20), ImageModUtils.bitmapToBytes(pixels(1, Color.BLUE, BLACK, YELLOW), 6, 3, 0, 0, 0));
        // Grey is none of the hues and counts as white.
        assertArrayEquals(bytes(0x11), ImageModUtils.bitmapToBytes(pixels(2, Color.GRAY, Color.rgb(100, 100, 100)), 6, 0, 0, 0, 0));
    }

    @Test
    public void fourColourPackingPutsFourPixelsInEachByteWithMirrorAndRotation() {
        assertArrayEquals(bytes(0x1B, 0xC0), ImageModUtils.bitmapToBytes(pixels(5, RED, RED, YELLOW, WHITE, BLACK), 4, 0, 0, 0, 0));
        assertArrayEquals(bytes(0x1B, 0xC0), ImageModUtils.bitmapToBytes(pixels(1, BLACK, WHITE, YELLOW, RED, RED), 4, 3, 0, 0, 0));
        assertArrayEquals(bytes(0x30), ImageModUtils.bitmapToBytes(pixels(2, RED, BLACK), 4, 0, 0, 0, 0));
        assertArrayEquals(bytes(0xC0), ImageModUtils.bitmapToBytes(pixels(2, RED, BLACK), 4, 0, 1, 0, 0));
        // A quarter turn stands the pair up, red on top.
        assertArrayEquals(bytes(0xC0, 0x40), ImageModUtils.bitmapToBytes(pixels(2, RED, WHITE), 4, 0, 0, 1, 0));
    }

    @Test
    public void fourColourCodesFollowTheirThresholds() {
        int[] colors = {Color.rgb(127, 99, 99), Color.rgb(127, 100, 0), Color.rgb(128, 0, 0), Color.rgb(129, 127, 127), Color.rgb(129, 129, 127)};
        int[] codes = {0, 1, 1, 3, 2};
        for (int i = 0; i < colors.length; i++) {
            assertEquals("colour " + i, (byte) (codes[i] << 6), ImageModUtils.bitmapToBytes(pixels(1, colors[i]), 4, 0, 0, 0, 0)[0]);
        }
    }

    @Test
    public void ditherChoosesFromThePaletteAndSpreadsTheError() {
        // Without dither each pixel takes its nearest colour; outside the source a checkerboard
        // of white and black.
        Bitmap plain = BitmapDither.convert(pixels(2, Color.rgb(250, 10, 10), Color.rgb(10, 10, 240)), false, 3, 2, 3);
        assertArrayEquals(new int[]{RED, Color.BLUE, WHITE, BLACK, WHITE, BLACK}, pixelsOf(plain));
        // Grey 120 is nearer black, but the error carried on turns the next pixel white.
        int grey = Color.rgb(120, 120, 120);
        assertArrayEquals(new int[]{BLACK, BLACK, BLACK}, pixelsOf(BitmapDither.convert(pixels(3, grey, grey, grey), false, 3, 1, 0)));
        assertArrayEquals(new int[]{BLACK, WHITE, BLACK}, pixelsOf(BitmapDither.convert(pixels(3, grey, grey, grey), true, 3, 1, 0)));
        // With dither the last column is repeated beyond the source instead.
        assertArrayEquals(new int[]{RED, RED}, pixelsOf(BitmapDither.convert(pixels(1, RED), true, 2, 1, 1)));
        // Also past the source's last row, where the error is spread into the rows below.
        int[] wide = pixelsOf(BitmapDither.convert(pixels(2, grey, RED, WHITE, grey), true, 4, 3, 0));
        for (int y = 0; y < 3; y++) {
            assertArrayEquals(new int[]{wide[4 * y + 1], wide[4 * y + 1]}, Arrays.copyOfRange(wide, 4 * y + 2, 4 * y + 4));
        }
        Bitmap scaled = BitmapDither.scale(pixels(4, RED, RED, WHITE, WHITE, RED, RED, WHITE, WHITE), 2, 1);
        assertEquals(2, scaled.getWidth());
        assertEquals(1, scaled.getHeight());
    }

    private static SdkSpecCreator creator(Intent intent) {
        return LockControlSdk.init(RuntimeEnvironment.getApplication()).initSpec().nfcIntent(intent);
    }

    @Test
    public void theSdksTwoBitPackingsStandThePictureUp() {
        SdkSpecCreator creator = creator(new Intent());
        // A quarter turn puts the left pixel on top; a column gives 2 bits a pixel from the top:
        // black 00, red 11, yellow 10, white 01.
        assertArrayEquals(bytes(0x39), creator.bitmapToBytes(pixels(4, BLACK, RED, YELLOW, WHITE), false, 0, 0));
        // Two columns of 5, the lower row first: a shorter last group stays 0.
        assertArrayEquals(bytes(0x9D, 0x00, 0x39, 0x00),
                creator.bitmapToBytes(pixels(5, BLACK, RED, YELLOW, WHITE, RED, YELLOW, WHITE, RED, WHITE, BLACK), false, 0, 0));
        // A row shifts each pixel in: black adds nothing, red 0x11, yellow 0x10, other 0x01. The
        // turned picture's rows run from its bottom pixel up, each row its own byte.
        assertArrayEquals(bytes(0x75, 0x7A),
                creator.bitmapToBytes(pixels(2, WHITE, BLACK, YELLOW, RED, RED, YELLOW, BLACK, WHITE), true, 0, 0));
    }

    @Test
    public void theSdksOneBitPackingsScaleThenTurnThePicture() {
        SdkSpecCreator creator = creator(new Intent());
        // Rows of 8 start at 0xFF and clear the bit of each pixel with red up to 10.
        int[] twoRows = new int[16];
        for (int i = 0; i < 16; i++) {
            twoRows[i] = i == 0 || i == 7 || i == 10 ? BLACK : WHITE;
        }
        // Turned a quarter, each column of the 2 x 8 picture becomes a row read from the bottom.
        assertArrayEquals(bytes(0xDE, 0xF7), creator.bitmapToBytes(pixels(2, twoRows), true, 2, 8, false));
        // Columns of 4 keep one bit a pixel in the low nibble: red counts 1 unless the picture is
        // landscape, where a pixel needs a channel at full.
        int darkRed = Color.rgb(200, 0, 0);
        assertArrayEquals(bytes(0x0B), creator.bitmapToBytes(pixels(4, darkRed, BLACK, darkRed, darkRed), false, 4, 1, false));
        assertArrayEquals(bytes(0x04), creator.bitmapToBytes(pixels(4, darkRed, WHITE, BLACK, darkRed), false, 4, 1, true));
    }

    @Test
    public void hasTechReadsTheTagsTechnologies() {
        Intent isoDep = new PhoneCaseTag(true, 180, "0123456789ABCDEF").intent();
        Intent nfcA = new PhoneCaseTag(false, 180, "0123456789ABCDEF").intent();
        assertTrue(creator(isoDep).hasTech(IsoDep.class));
        assertTrue(creator(nfcA).hasTech(NfcA.class));
        assertFalse(creator(nfcA).hasTech(IsoDep.class));
        assertFalse(creator(new Intent()).hasTech(NfcA.class));
    }

    @Test
    public void aPictureSavedToTheFilesCacheDecodes() {
        Context context = RuntimeEnvironment.getApplication();
        String path = BitmapToCacheExample.saveBitmapToSDCard(context, pixels(2, RED, WHITE), "kept.png");
        assertTrue(path, path.startsWith(context.getFilesDir() + "/my_img_cache/"));
        assertArrayEquals(new int[]{RED, WHITE}, pixelsOf(BitmapFactory.decodeFile(path)));
    }
}
