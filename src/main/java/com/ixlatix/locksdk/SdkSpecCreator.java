/*
 * Configures and starts one NFC lock operation. The constructor takes the shared SdkSpec and
 * clears it, the chained setters store the intent, listener, ControlBuilder and lock category in
 * it, and bitmapData or refreshData prepares the byte payload kept in refreshData. start then
 * inspects the tag carried by the stored intent and passes the context and payload to one of three
 * session classes. Most of the code turns bitmaps into packed display bytes: the four-argument
 * bitmapToBytes sorts pixels into black, red, yellow or other, and the five-argument one reduces
 * each pixel to a single bit.
 */
package com.ixlatix.locksdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.example.phonecase.phonecase.utils.ImageModUtils;
import com.ixlatix.locksdk.nfc.LockSession;
import com.ixlatix.locksdk.nfc.NfcLockCommand;
import com.ixlatix.locksdk.nfc.NfcLockCommand2;
import com.ixlatix.locksdk.listenner.LockControlListener;

import java.math.BigInteger;

public final class SdkSpecCreator {
    /**
     * Lock category values for lockCategory; start compares only against NFC_SCREEN.
     */
    public static final String LOCK_CATEGORY_O50 = "LOCK_CATEGORY_O50";
    public static final String LOCK_CATEGORY_O55 = "LOCK_CATEGORY_O55";
    public static final String LOCK_CATEGORY_S2 = "LOCK_CATEGORY_S2";
    public static final String NFC_SCREEN = "NFC_SCREEN";
    /**
     * Source of the Context that start hands to the session classes.
     */
    private final LockControlSdk lockControl;
    /**
     * The shared SdkSpec singleton; every SdkSpecCreator writes to this same object.
     */
    private final SdkSpec sdkSpec;

    private String stringData;
    /**
     * Replaced on each flipPicture call with the Camera used for that flip.
     */
    private Camera camera;
    /**
     * The flipped bitmap from the latest bitmapData call.
     */
    private Bitmap mBitmap;
    /**
     * Payload handed to the session in start; it stays null until bitmapData or refreshData sets
     * it, and the later of those calls wins.
     */
    private byte[] refreshData;

    public SdkSpecCreator(LockControlSdk sdk) {
        this.lockControl = sdk;
        // getCleanInstance resets the shared SdkSpec, so creating a second SdkSpecCreator discards
        // whatever an earlier one had set.
        this.sdkSpec = SdkSpec.getCleanInstance();
    }


    /**
     * hasTech reads the tag from this intent without a null check, so it must be set before start
     * runs.
     */
    public SdkSpecCreator nfcIntent(Intent intent) {
        sdkSpec.intent = intent;
        return this;
    }

    public SdkSpecCreator lockControlListener(LockControlListener listener) {
        sdkSpec.listener = listener;
        return this;
    }

    public SdkSpecCreator control(ControlBuilder builder) {
        sdkSpec.controlBuilder = builder;
        return this;
    }

    /**
     * Only NFC_SCREEN changes which path start takes.
     */
    public SdkSpecCreator lockCategory(String category) {
        sdkSpec.lockCategory = category;
        return this;
    }


    /**
     * Returns a new array of head followed by body, e.g. {1,2} and {3} give {1,2,3}; each input is
     * first copied into its own array and those copies go into the result, and neither argument
     * may be null because .length is read.
     */
    private byte[] concat(byte[] head, byte[] body) {
        byte[] byte_1 = new byte[head.length];
        byte[] byte_2 = new byte[body.length];
        byte[] result = new byte[head.length + body.length];
        System.arraycopy(head, 0, byte_1, 0, head.length);
        System.arraycopy(body, 0, byte_2, 0, body.length);
        System.arraycopy(byte_1, 0, result, 0, byte_1.length);
        System.arraycopy(byte_2, 0, result, byte_1.length, byte_2.length);
        return result;
    }


    // 圖片翻轉
    private Bitmap flipPicture(boolean isHorizontal, Bitmap bitmap) {
        // Mirrors the bitmap by building a 180-degree Camera rotation about the Y axis when
        // isHorizontal is true and the X axis otherwise, turning it into a Matrix and drawing the
        // source through it with Bitmap.createBitmap; if createBitmap rejects the arguments the
        // exception is printed and null is returned, which bitmapData passes on unchanged.
        Bitmap myBitmap = bitmap;
        Matrix matrix = new Matrix();
        camera = new Camera();
        // save and restore bracket the rotation so the Camera returns to its prior state once
        // getMatrix has copied the rotation into matrix.
        camera.save();
        if (isHorizontal) {
            camera.rotateY(180);// 横向
        } else {
            camera.rotateX(180);// 纵向
        }

        camera.getMatrix(matrix);
        camera.restore();

        // The offsets sit on both sides of the Camera transform: preTranslate by half the size
        // applies before the rotation, postTranslate by the full size after it.
        matrix.preTranslate(bitmap.getWidth() >> 1, bitmap.getHeight() >> 1);
        matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());

        try {
            // filter=true smooths the sampling while the matrix is applied.
            myBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return myBitmap;
    }

    /**
     * Picks a session by tag technology and size: an IsoDep tag goes to LockSession; otherwise a
     * 200 by 300 size goes to NfcLockCommand2; otherwise NfcLockCommand runs only when
     * lockCategory is NFC_SCREEN, and in every other case nothing starts. For example, a tag
     * without IsoDep, width 240 and lockCategory LOCK_CATEGORY_S2 falls through all branches. The
     * Context is null if it has been collected, and refreshData is whatever was set last, possibly
     * null.
     */
    public void start(byte controlType, int width, int height) {
        Context mContext = lockControl.getContext();
        if (hasTech(IsoDep.class)) {
            LockSession session = new LockSession(mContext, refreshData);
            session.startCommand(controlType);
        } else {
            if (width == 200 && height == 300) {
                NfcLockCommand2 session = new NfcLockCommand2(mContext, refreshData);
                session.connectAndRun(controlType);
            } else {
                if (NFC_SCREEN.equals(sdkSpec.lockCategory)) {
                    NfcLockCommand mSession = new NfcLockCommand(mContext, refreshData);
                    mSession.connect(controlType);
                }
            }
        }
    }

    /**
     * Compares each entry of the tag's tech list with the class's full name, such as
     * android.nfc.tech.IsoDep for IsoDep.class; returns false when the intent carries no tag or no
     * entry matches.
     */
    public boolean hasTech(Class<?> tech) {
        Tag mTag = sdkSpec.intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mTag != null) {
            for (String techStr : mTag.getTechList()) {
                if (techStr.equals(tech.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the packed result in refreshData for start to pass on and keeps the flipped image in
     * mBitmap; it returns this so it chains with the other setters.
     */
    public SdkSpecCreator bitmapData(Bitmap bitmap, int width, int height) {
        // The image is flipped by flipPicture and then always packed in the column
        // layout, 2 bits per pixel.
        mBitmap = flipPicture(true, bitmap);
        refreshData = bitmapToBytes(mBitmap, false, 240, 416);
        return this;
    }

    /**
     * Sets the payload directly, replacing anything bitmapData produced earlier.
     */
    public SdkSpecCreator refreshData(byte[] refreshData) {
        this.refreshData = refreshData;
        return this;
    }


    /**
     * Packs a bitmap into display bytes. It is first copied as a mutable ARGB_8888 bitmap, then
     * rotated 90 degrees by ImageModUtils.rotateBitmap, and width and height are read after that
     * rotation. Both must be at least 1, because index 0 is written before any loop runs.
     */
    public byte[] bitmapToBytes(Bitmap bitmap, boolean isHorizontal, int w, int h) {
        Bitmap bitm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap bitmapOrg = ImageModUtils.rotateBitmap(bitm, 90);
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        // One int per pixel in row-major order, so the pixel at column x and row y is pixels[width
        // * y + x]; the horizontal branches read it that way and the vertical ones swap the roles
        // of i and j.
        int[] pixels = new int[width * height];
        bitmapOrg.getPixels(pixels, 0, width, 0, 0, width, height);
        // Total output size: one byte per group of 4 pixels along each row (horizontal) or each
        // column (vertical), with a partial group rounded up to a whole byte.
        int newSumByte = 0;//图片務尺寸下總共需要byte的數量
        // Placeholder; each branch replaces it with an array of newSumByte bytes.
        byte[] newSize = new byte[1];
        // Write position in newSize; it advances at each 4-pixel boundary inside a line and once
        // more after each line, so two lines never share a byte.
        int indexSize = 0;
        if (isHorizontal) {//横置排列
            // Rounds up: width 10 gives 10/4 + 1 = 3 bytes per row, for pixels 0-3, 4-7 and 8-9.
            if (0 != width % 4) {
                newSumByte = (width / 4 + 1) * height;
                newSize = new byte[newSumByte];
                //第一个字节定义为 byte 00000001 给块生成颜色
                newSize[indexSize] = (byte) 1;
                for (int i = 0; i < height; i++) {
                    // Each row starts a fresh byte seeded with 1; the seed is shifted left once
                    // per pixel, so after four pixels it has moved to bit 4.
                    newSize[indexSize] = (byte) 1;
                    for (int j = 0; j < width; j++) {
                        // j > 3 skips j = 0, whose byte is already seeded; at j = 4, 8 and so on
                        // the next byte is started and seeded.
                        if (j > 3 && j % 4 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                indexSize++;
                                newSize[indexSize] = (byte) 1;
                            } else {
                                indexSize++;
                            }
                        }

                        // Only the RGB parts are read; alpha is masked off.
                        int col = pixels[width * i + j];
                        int red = (col & 0xff0000) >> 16;
                        int green = (col & 0x00ff00) >> 8;
                        int blue = (col & 0x0000ff);

                        // Tests run in order and a pixel takes the first class it matches: black
                        // needs red under 128 and green and blue under 100, red needs red over 128
                        // with green and blue under 128, yellow needs red and green over 128 with
                        // blue under 128, and anything else, including red of exactly 128, goes to
                        // the last branch.
                        if (red < 128 && blue < 100 && green < 100) {
                            //black
                            newSize[indexSize] <<= 1;

                        } else if (red > 128 && blue < 128 && green < 128) {
                            //red
                            newSize[indexSize] <<= 1;
                            // Bit 4 is ORed in after the shift, so it lands on the same bit
                            // whichever pixel of the group this is.
                            newSize[indexSize] |= 1 << 4;
                            newSize[indexSize] |= 1;

                        } else if (red > 128 && green > 128 && blue < 128) {
                            //yellow
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1 << 4;

                        } else {
                            // Worked case: four of these pixels on a seeded byte give 1, 3, 7, 15,
                            // then 31 (0x1F); four black pixels shift the seed alone, giving 0x10.
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1;
                        }

                    }
                    // Moves past the row's last byte so the next row starts on its own byte.
                    indexSize++;
                }
            } else {//圖片寬是4的倍數
                // Same packing as the branch above, without rounding up: width 8 gives 8/4 = 2
                // bytes per row.
                newSumByte = (width / 4) * height;
                newSize = new byte[newSumByte];
                //第一个字节定义为 byte 00000001 给块生成颜色
                newSize[indexSize] = (byte) 1;
                for (int i = 0; i < height; i++) {
                    newSize[indexSize] = (byte) 1;
                    for (int j = 0; j < width; j++) {
                        if (j > 3 && j % 4 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                //新的byte
                                indexSize++;
                                newSize[indexSize] = (byte) 1;
                            } else {
                                indexSize++;//分配最后一个byte
                            }
                        }

                        int col = pixels[width * i + j];

                        int red = (col & 0xff0000) >> 16;
                        int green = (col & 0x00ff00) >> 8;
                        int blue = (col & 0x0000ff);
                        if (red < 128 && blue < 100 && green < 100) {
                            //black
                            newSize[indexSize] <<= 1;
                        } else if (red > 128 && blue < 128 && green < 128) {
                            //red
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1 << 4;
                            newSize[indexSize] |= 1;

                        } else if (red > 128 && green > 128 && blue < 128) {
                            //yellow
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1 << 4;
                        } else {
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1;
                        }
                    }
                    indexSize++;
                }
            }
        } else {//直行排列
            // Vertical packing walks each column from top to bottom, four pixels per byte, two
            // bits each: black 00, red 11, yellow 10, anything else 01. Height 10 gives 10/4 + 1 =
            // 3 bytes per column.
            if (0 != height % 4) {
                newSumByte = (height / 4 + 1) * width;
                newSize = new byte[newSumByte];
                //第一个字节定义为 byte 00000000 给块生成颜色
                newSize[indexSize] = (byte) 0;
                for (int i = 0; i < width; i++) {
                    // Each column begins with a zeroed byte and an empty code string.
                    newSize[indexSize] = (byte) 0;
                    String bitStr = "";
                    for (int j = 0; j < height; j++) {
                        if (j > 3 && j % 4 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                //新的byte
                                indexSize++;
                                newSize[indexSize] = (byte) 0;
                            } else {
                                indexSize++;//分配最后一个byte
                            }
                        }

                        // Column-major walk: i is the column and j the row, so the index is width
                        // * j + i.
                        int col = pixels[width * j + i];
                        int red = (col & 0xff0000) >> 16;
                        int green = (col & 0x00ff00) >> 8;
                        int blue = (col & 0x0000ff);
                        // The brightest channel decides black: a pixel whose largest channel is
                        // under 128 is black before any colour test runs, while (200,200,200) has
                        // a maximum of 200, fails both the red and yellow tests and ends up white.
                        int color = Math.max(red, Math.max(green, blue));

                        //此处将自定义的景象改很简单 修改这里的 0  1 的值即可  黑色 红色 黄色
                        if (color < 128) {//黑色
                            // j % 4 == 0 restarts the string with this pixel's code, dropping the
                            // previous group's text.
                            if (j % 4 == 0) {
                                bitStr = "00";
                            } else {
                                if (1 == (j % 4)
                                        || 2 == (j % 4)) {
                                    bitStr = bitStr + "00";
                                } else if (3 == (j % 4)) {
                                    bitStr = bitStr + "00";
                                    // Only the fourth pixel of a group parses the 8-digit string
                                    // and writes it; black, red, yellow, white gives 00111001 =
                                    // 0x39. byteValue keeps the low 8 bits, so 11111111 is stored
                                    // as -1. A last group with fewer than four pixels is never
                                    // written and stays 0.
                                    BigInteger bi = new BigInteger(bitStr, 2);
                                    newSize[indexSize] = bi.byteValue();
                                }
                            }
                        } else {
                            if (red > 128 && blue < 128 && green < 128) {//紅
                                if (j % 4 == 0) {
                                    bitStr = "11";
                                } else {
                                    if (1 == (j % 4)
                                            || 2 == (j % 4)) {
                                        bitStr = bitStr + "11";
                                    } else if (3 == (j % 4)) {
                                        bitStr = bitStr + "11";
                                        BigInteger bi = new BigInteger(bitStr, 2);
                                        newSize[indexSize] = bi.byteValue();
                                    }
                                }
                            } else if (red > 128 && green > 128 && blue < 128) {//黃色
                                if (j % 4 == 0) {
                                    bitStr = "10";
                                } else {
                                    if (1 == (j % 4)
                                            || 2 == (j % 4)) {
                                        bitStr = bitStr + "10";
                                    } else if (3 == (j % 4)) {
                                        bitStr = bitStr + "10";
                                        BigInteger bi = new BigInteger(bitStr, 2);
                                        newSize[indexSize] = bi.byteValue();
                                    }
                                }
                            } else {//白色
                                if (j % 4 == 0) {
                                    bitStr = "01";
                                } else {
                                    if (1 == (j % 4)) {
                                        bitStr = bitStr + "01";
                                    } else if (2 == (j % 4)) {
                                        bitStr = bitStr + "01";
                                    } else if (3 == (j % 4)) {
                                        bitStr = bitStr + "01";
                                        BigInteger bi = new BigInteger(bitStr, 2);
                                        newSize[indexSize] = bi.byteValue();
                                    }
                                }
                            }

                        }
                    }
                    // The next column starts on a fresh byte.
                    indexSize++;
                }
            } else {
                // Same two-bit column packing for heights divisible by 4; height 8 gives 2 bytes
                // per column.
                newSumByte = (height / 4) * width;
                newSize = new byte[newSumByte];//图片务数量总和除以4
                //第一个字节定义为 byte 00000000 给块生成颜色
                newSize[indexSize] = (byte) 0;
                for (int i = 0; i < width; i++) {
                    newSize[indexSize] = (byte) 0;
                    String bitStr = "";

                    for (int j = 0; j < height; j++) {


                        if (j > 3 && j % 4 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                //新的byte
                                indexSize++;
                                newSize[indexSize] = (byte) 0;
                            } else {
                                indexSize++;//分配最后一个byte
                            }
                        }

                        int col = pixels[width * j + i];
                        int red = (col & 0xff0000) >> 16;
                        int green = (col & 0x00ff00) >> 8;
                        int blue = (col & 0x0000ff);
                        int color = Math.max(red, Math.max(green, blue));

                        if (color < 128) {//黑色
                            if (j % 4 == 0) {
                                bitStr = "00";
                            } else {
                                if (1 == (j % 4)
                                        || 2 == (j % 4)) {// 第一或二个
                                    bitStr = bitStr + "00";
                                } else if (3 == (j % 4)) {// 第三个
                                    bitStr = bitStr + "00";
                                    BigInteger bi = new BigInteger(bitStr, 2);
                                    newSize[indexSize] = bi.byteValue();
                                }
                            }
                        } else {
                            if (red > 128 && blue < 128 && green < 128) {//紅
                                if (j % 4 == 0) {
                                    bitStr = "11";
                                } else {
                                    if (1 == (j % 4)
                                            || 2 == (j % 4)) {// 第一或二个
                                        bitStr = bitStr + "11";
                                    } else if (3 == (j % 4)) {// 第三个
                                        bitStr = bitStr + "11";
                                        BigInteger bi = new BigInteger(bitStr, 2);
                                        newSize[indexSize] = bi.byteValue();
                                    }
                                }
                            } else if (red > 128 && green > 128 && blue < 128) {//黃色
                                if (j % 4 == 0) {
                                    bitStr = "10";
                                } else {
                                    if (1 == (j % 4)
                                            || 2 == (j % 4)) {// 第一或二个
                                        bitStr = bitStr + "10";
                                    } else if (3 == (j % 4)) {// 第三个
                                        bitStr = bitStr + "10";
                                        BigInteger bi = new BigInteger(bitStr, 2);
                                        newSize[indexSize] = bi.byteValue();
                                    }
                                }
                            } else {//白色
                                if (j % 4 == 0) {
                                    bitStr = "01";
                                } else {
                                    if (1 == (j % 4)) {// 第一个
                                        bitStr = bitStr + "01";
                                    } else if (2 == (j % 4)) {// 第二个
                                        bitStr = bitStr + "01";
                                    } else if (3 == (j % 4)) {// 第三个
                                        bitStr = bitStr + "01";
                                        BigInteger bi = new BigInteger(bitStr, 2);
                                        newSize[indexSize] = bi.byteValue();
                                    }
                                }
                            }

                        }
                    }
                    indexSize++;
                }
            }
        }
        // Its length is newSumByte from whichever branch ran.
        return newSize;
    }


    /**
     * Scales the bitmap to w by h without filtering, rotates it 90 degrees and reads width and
     * height after that, then packs one bit per pixel: horizontally 8 pixels per byte with the
     * first pixel in the top bit, or vertically 4 pixels per byte in the low bits.
     */
    public byte[] bitmapToBytes(Bitmap bitmap, boolean isHorizontal, int w, int h, boolean isLandscape) {
        // Reassigns only the local parameter; the caller's reference still points to the original
        // bitmap.
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        Bitmap bitmapOrg = ImageModUtils.rotateBitmap(bitmap, 90);
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int[] pixels = new int[width * height];
        bitmapOrg.getPixels(pixels, 0, width, 0, 0, width, height);
        int newSumByte = 0;//图片務尺寸下總共需要byte的數量
        byte[] newSize = new byte[1];
        int indexSize = 0;
        if (isHorizontal) {//横置排列
            // Width 10 gives 10/8 + 1 = 2 bytes per row; the unused low bits of the second byte
            // stay 1.
            if (0 != width % 8) {
                newSumByte = (width / 8 + 1) * height;
                newSize = new byte[newSumByte];
                //第一个字节定义为 byte 11111111 给块生成颜色
                newSize[indexSize] = (byte) 0xff;

                for (int i = 0; i < height; i++) {
                    // Bytes start as 0xff, all bits set, and dark pixels clear their own bit.
                    newSize[indexSize] = (byte) 0xff;
                    for (int j = 0; j < width; j++) {

                        // j > 7 keeps the row's first byte; a new 0xff byte begins at j = 8, 16
                        // and so on.
                        if (j > 7 && j % 8 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                indexSize++;
                                newSize[indexSize] = (byte) 0xff;
                            } else {
                                indexSize++;
                            }
                        }


                        int col = pixels[width * i + j];
                        int red = (col & 0xff0000) >> 16;

                        // Only the red channel is tested: red of 10 or less counts as dark,
                        // whatever green and blue are.
                        if (red <= 10) {
                            // XOR on a bit that starts at 1 clears it, with pixel j % 8 mapped to
                            // bit 7 - (j % 8); dark pixels at positions 0 and 7 turn 0xff into
                            // 0x7E.
                            switch (j % 8) {
                                case 0:
                                    //black
                                    newSize[indexSize] ^= 1 << 7;
                                    break;
                                case 1:
                                    //black
                                    newSize[indexSize] ^= 1 << 6;
                                    break;
                                case 2:
                                    //black
                                    newSize[indexSize] ^= 1 << 5;
                                    break;
                                case 3:
                                    //black
                                    newSize[indexSize] ^= 1 << 4;
                                    break;
                                case 4:
                                    //black
                                    newSize[indexSize] ^= 1 << 3;
                                    break;
                                case 5:
                                    //black
                                    newSize[indexSize] ^= 1 << 2;
                                    break;
                                case 6:
                                    //black
                                    newSize[indexSize] ^= 1 << 1;
                                    break;
                                case 7:
                                    //black
                                    newSize[indexSize] ^= 1 << 0;
                                    break;
                                default:
                                    break;
                            }

                        }


                    }
                    indexSize++;
                }
            } else {//圖片寬是8的倍數
                // Exact fit: width 16 gives 2 bytes per row; the packing is otherwise the same as
                // the branch above.
                newSumByte = (width / 8) * height;
                newSize = new byte[newSumByte];
                //第一个字节定义为 byte 11111111 给块生成颜色
                newSize[indexSize] = (byte) 0xff;
                for (int i = 0; i < height; i++) {
                    newSize[indexSize] = (byte) 0xff;
                    for (int j = 0; j < width; j++) {
                        if (j > 7 && j % 8 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                //新的byte
                                indexSize++;
                                newSize[indexSize] = (byte) 0xff;
                            } else {
                                indexSize++;//分配最后一个byte
                            }
                        }

                        int col = pixels[width * i + j];
                        int red = (col & 0xff0000) >> 16;
                        if (red <= 10) {
                            switch (j % 8) {
                                case 0:
                                    //black
                                    newSize[indexSize] ^= 1 << 7;
                                    break;
                                case 1:
                                    //black
                                    newSize[indexSize] ^= 1 << 6;
                                    break;
                                case 2:
                                    //black
                                    newSize[indexSize] ^= 1 << 5;
                                    break;
                                case 3:
                                    //black
                                    newSize[indexSize] ^= 1 << 4;
                                    break;
                                case 4:
                                    //black
                                    newSize[indexSize] ^= 1 << 3;
                                    break;
                                case 5:
                                    //black
                                    newSize[indexSize] ^= 1 << 2;
                                    break;
                                case 6:
                                    //black
                                    newSize[indexSize] ^= 1 << 1;
                                    break;
                                case 7:
                                    //black
                                    newSize[indexSize] ^= 1 << 0;
                                    break;
                                default:
                                    break;
                            }

                        }
                    }
                    indexSize++;
                }
            }
        } else {//直行排列
            // Column packing with 4 pixels per byte but one bit each, so a full group fills only
            // the low 4 bits: bits 1, 0, 1, 1 give 0b1011 = 11.
            if (0 != height % 4) {
                newSumByte = (height / 4 + 1) * width;
                newSize = new byte[newSumByte];
                //第一个字节定义为 byte 00000000 给块生成颜色
                newSize[indexSize] = (byte) 0;
                for (int i = 0; i < width; i++) {
                    newSize[indexSize] = (byte) 0;
                    for (int j = 0; j < height; j++) {
                        if (j > 3 && j % 4 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                //新的byte
                                indexSize++;
                                newSize[indexSize] = (byte) 0;
                            } else {
                                indexSize++;//分配最后一个byte
                            }
                        }

                        // Column-major index, as in the four-argument method.
                        int col = pixels[width * j + i];
                        int red = (col & 0xff0000) >> 16;
                        int green = (col & 0x00ff00) >> 8;
                        int blue = (col & 0x0000ff);
                        int color = Math.max(red, Math.max(green, blue));

                        // Portrait mode sets the bit for red above 100 with blue below 255, so
                        // pure white (255,255,255) gives 0; landscape sets it only when some
                        // channel reaches 255, so (200,200,200) gives 0 and white gives 1.
                        if (!isLandscape) {
                            if (red > 100 && blue < 255) {
                                newSize[indexSize] <<= 1;
                                newSize[indexSize] |= 1;
                            } else {
                                newSize[indexSize] <<= 1;
                            }
                        } else if (color < 255) {
                            newSize[indexSize] <<= 1;
                        } else {
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1;
                        }
                    }
                    // A last group with fewer than 4 pixels gets fewer shifts, so its bits sit
                    // lower: height 6 leaves 2 bits in each column's second byte.
                    indexSize++;
                }
            } else {
                // Same one-bit column packing for heights divisible by 4; height 8 gives 2 bytes
                // per column.
                newSumByte = (height / 4) * width;
                newSize = new byte[newSumByte];//图片务数量总和除以4
                //第一个字节定义为 byte 00000000 给块生成颜色
                newSize[indexSize] = (byte) 0;
                for (int i = 0; i < width; i++) {
                    newSize[indexSize] = (byte) 0;

                    for (int j = 0; j < height; j++) {


                        if (j > 3 && j % 4 == 0) {
                            if (indexSize + 1 < newSumByte) {
                                //新的byte
                                indexSize++;
                                newSize[indexSize] = (byte) 0;
                            } else {
                                indexSize++;//分配最后一个byte
                            }
                        }

                        int col = pixels[width * j + i];
                        int red = (col & 0xff0000) >> 16;
                        int green = (col & 0x00ff00) >> 8;
                        int blue = (col & 0x0000ff);
                        int color = Math.max(red, Math.max(green, blue));

                        if (!isLandscape) {
                            if (red > 100 && blue < 255) {
                                newSize[indexSize] <<= 1;
                                newSize[indexSize] |= 1;
                            } else {
                                newSize[indexSize] <<= 1;
                            }
                        } else if (color < 255) {
                            newSize[indexSize] <<= 1;
                        } else {
                            newSize[indexSize] <<= 1;
                            newSize[indexSize] |= 1;
                        }
                    }
                    indexSize++;
                }
            }
        }

        // Its length is newSumByte from whichever branch ran.
        return newSize;
    }

}
