/*
 * Builds a shareable picture and opens the system share chooser. A worker thread loads an optional
 * watermark from assets and a background picture from a URL or a local file. It stacks the
 * watermark, scaled to the picture's width, below the picture, writes the result as a PNG, and
 * sends an ACTION_SEND chooser for that file.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFileHelper
{

    /**
     * 分享图片带水印
     */
    public static void shareImage(final Activity activity, final String url, final String watermarkName) {
        // Network reads, decoding and file writing all run on this new thread; startActivity is
        // also called from it at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap water = null;
                // A null name, a missing asset or an undecodable stream all leave water null, and
                // sharing goes ahead without a watermark.
                if (watermarkName != null) {
                    AssetManager am = activity.getResources().getAssets();
                    InputStream is = null;
                    try {
                        is = am.open(watermarkName);
                        water = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (water == null) {
                    Log.i("ImageFileHelper", "share lilith_inde_water_mark is null");
                }
                Bitmap pic = null;
                // Any url containing "http" is fetched over the network; anything else is a file
                // under the app's external files folder.
                if (url.contains("http") || url.contains("https")) {  // 是网络图片
                    HttpURLConnection connection;
                    InputStream is;
                    try {
                        URL mURL = new URL(url);
                        connection = (HttpURLConnection) mURL.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        is = connection.getInputStream();
                        pic = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // The url is treated as a path relative to the app's external files
                        // folder.
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(activity.getExternalFilesDir(null), url)));
                        pic = BitmapFactory.decodeStream(bis);
                        bis.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Without a background picture nothing is written or shared.
                if (pic == null) {
                    Log.i("ImageFileHelper", "share background is null");
                    return;
                }
                int picW, picH;
                picW = pic.getWidth();
                picH = pic.getHeight();
                int waterW, waterH;
                if (water != null) {
                    waterW = water.getWidth();
                    waterH = water.getHeight();
                } else {
                    waterW = waterH = 0;
                }
                int height, width;
                // The canvas is as wide as the wider of the two images.
                width = (picW > waterW) ? picW : waterW;
                if (waterH == 0) {

                    height = picH;
                } else {
                    // The watermark's height is scaled by picW / waterW. Example: picture
                    // 1080x1920, watermark 540x200 gives 1920 + 200*1080/540 = 2320.
                    height = (int) (picH + (float) waterH * picW / waterW);
                }

                Bitmap merge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(merge); // 创建一个画布
                canvas.drawBitmap(pic, 0, 0, null);// 将背景图片画入
                if (water != null) {
                    Matrix mw = new Matrix();
                    // This factor makes the scaled watermark exactly picW wide; in the example
                    // above sw = 2, giving a 1080x400 watermark.
                    float sw = ((float) picW / waterW);
                    mw.postScale(sw, sw);
                    Bitmap bm2 = Bitmap.createBitmap(water, 0, 0, waterW, waterH, mw, true);
                    if (bm2 != null) {
                        // Drawn at y = picH, directly below the picture, filling the extra height
                        // added above.
                        canvas.drawBitmap(bm2, 0, picH, null); // 在背景图片的指定位置画入水印图片
                    }
                }
                canvas.save();
                canvas.restore();
                // 将合成后的图片保存为png格式的图片文件
                String path = activity.getExternalCacheDir() + "tempImage.png";
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(path);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    merge.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.flush();
                    stream.close();
                } catch (Exception e) {
                    // A file that was not written is not shared.
                    e.printStackTrace();
                    return;
                } finally {
                    if (stream != null) {
                        try {
                            stream.flush();
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //保存为文件后分享
                Uri imageUri = null;
                // From Android M on, the file is shared as a content URI from SDKFileProvider;
                // older versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imageUri = SDKFileProvider.getUriForFile(activity, path);
                } else {
                    imageUri = Uri.fromFile(new File(path));
                }
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                share_intent.setType("image/*");  //设置分享内容的类型
                share_intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Wraps the send intent in a chooser with an empty title so the user picks the
                // receiving app.
                share_intent = Intent.createChooser(share_intent, "");
                activity.startActivity(share_intent);
            }
        }).start();
    }
}
