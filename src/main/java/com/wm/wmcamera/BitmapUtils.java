/*
 * Static Bitmap helpers with no shared state: Base64 encoding and decoding through JPEG, rotation
 * of camera frames in portrait, scaling followed by cropping, step-down JPEG compression to a size
 * limit, and saving a JPEG into the external DCIM folder followed by a media-scan broadcast.
 */
package com.wm.wmcamera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * base64转为bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // BitmapFactory.decodeByteArray returns null when the decoded bytes are not an image it
        // can read.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * bitmap==>base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        // Stays null when the bitmap is null or when writing throws an IOException.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Encoding as JPEG drops any alpha channel, so transparent pixels do not survive a
                // round trip through base64ToBitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
                // close.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Only portrait orientation rotates the image. The camera flag picks a -90° turn plus a
     * horizontal mirror, or otherwise a +90° turn. After either turn the width and height swap, so
     * a 640x480 frame comes back as 480x640. The returned bitmap is mBitmap2.
     */
    public static Bitmap converBimap(Context context, Bitmap bt, boolean camera) {

        int w = bt.getWidth();
        int h = bt.getHeight();
        Bitmap btNew = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(btNew); // 新建一个空白位图，作为画布，在上边作画
        Matrix m = new Matrix();
        //当前是竖屏
        if (!isLandscapeOrientation(context)) {
            if (camera) {
                m.postRotate(-90);// 前置的旋转是逆时针90度，并水平镜像
                m.postScale(-1, 1);
            } else {
                m.postRotate(90);// 顺时针旋转90度
            }
        }
        Bitmap mBitmap2 = Bitmap.createBitmap(bt, 0, 0, w, h, m, true);// 旋转之后新的图片
        canvas.drawBitmap(mBitmap2, new Rect(0, 0, mBitmap2.getWidth(), mBitmap2.getHeight()), new Rect(0, 0, w, h),
                null);
        return mBitmap2;
    }

    /**
     * 是否是横屏
     */
    public static boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 缩放到目标尺寸后从左下角裁剪
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int destWidth, int destHeight) {
        // A zero target dimension returns the input unchanged.
        if (destWidth == 0 || destHeight == 0) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();


        Matrix m = new Matrix();
        // The scale factors are computed separately for each axis. For a 200x100 source and a
        // 100x100 target, sx is 0.5 and sy is 1.0, giving a 100x100 result.
        m.setScale((float) (destWidth * 1.0 / width), (float) (destHeight * 1.0 / height));// 长和宽放大缩小的比例
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);

        // 获取裁剪所需要的宽高
        int cropWidth = Math.min(destWidth, bitmap.getWidth());
        // The min guards against the scaled size coming out larger than the target after rounding.
        int cropHeight = Math.min(destHeight, bitmap.getHeight());
        // The top edge is height minus cropHeight, so the bottom rows are kept. A scaled 100x101
        // bitmap cropped to 100x100 starts at y = 1.
        return Bitmap.createBitmap(
                bitmap,
                0,
                bitmap.getHeight() - cropHeight,
                cropWidth,
                cropHeight,
                null,
                false
        );
    }

    /**
     * 压缩图片
     *
     * @param ex_size 单位 kb
     */
    public static Bitmap compressBitmap(Bitmap image, long ex_size) {
        // Sizes are compared in whole kilobytes by integer division, so 51,199 bytes counts as 49
        // KB.
        int quality = 100;
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, outputstream);

        // The first pass re-encodes at quality 100, because quality drops only after each
        // compress. The passes then go 90, 80 and so on down to 0. The loop ends at the first
        // result within ex_size, or once quality falls to -10.
        while (outputstream.toByteArray().length / 1024 > ex_size && quality >= 0) {
            outputstream.reset();

            image.compress(Bitmap.CompressFormat.JPEG, quality, outputstream);
            quality -= 10;
        }
        return BitmapFactory.decodeStream(
                new ByteArrayInputStream(outputstream.toByteArray()), null, null
        );
    }

    // 图片本地保存
    public static void saveToLocal(Bitmap bitmap, String bitName, Context context) throws IOException {
        String fileName ;
        File file = null;
        // The file is bitName plus ".jpg" inside the DCIM folder under the external storage root.
        // FileOutputStream truncates a file that already exists there.
        fileName = Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_DCIM;
        FileOutputStream out = null;
        try{
            file = new File(fileName, bitName+".jpg");
            out = new FileOutputStream(file);
            // 格式为 JPEG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            // Write errors are printed and passed on to the caller; no scan broadcast is sent.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(out != null){
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 发送广播，通知刷新图库的显示
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The broadcast carries a file Uri so that the media scanner indexes the new image for the
        // gallery.
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
        Log.e("BitmapUtils","saveBitmap success: "+file.getAbsolutePath());
    }


}
