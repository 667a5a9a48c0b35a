/*
 * Produces smaller bitmaps and JPEG thumbnails from image files, and a copy of a bitmap filled
 * with one color that keeps the original's transparency. bitmapToFile calls bitmapDecode, and
 * bitmapDecode calls reckonThumbnail with the image bounds before the full decode, so only the
 * downsampled image is loaded into memory.
 */
package com.sytevia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageThumbnail {
	/**
	 * Returns a whole-number downsampling factor of at least 1. Whenever the width exceeds the
	 * target, it uses the truncated width ratio; when only the height does, the height ratio;
	 * otherwise 1. For example, 1000x800 into 300x300 gives 1000/300 = 3, and 200x900 gives
	 * 900/300 = 3.
	 */
	public static int reckonThumbnail(int oldWidth, int oldHeight,
			int newWidth, int newHeight) {
		if ((oldHeight > newHeight && oldWidth > newWidth)
				|| (oldHeight <= newHeight && oldWidth > newWidth)) {
			int be = (int) (oldWidth / (float) newWidth);
			if (be <= 1) {
				be = 1;
			}
			return be;
		} else if (oldHeight > newHeight && oldWidth <= newWidth) {
			int be = (int) (oldHeight / (float) newHeight);
			if (be <= 1) {
				be = 1;
			}
			return be;
		}
		return 1;
	}

	/**
	 * Returns true only after the JPEG bytes are written and the stream is closed. On an exception
	 * the partial file is deleted and false is returned; an OutOfMemoryError also leaves the
	 * result false.
	 */
	public static boolean bitmapToFile(String path, File file, int width,
			int height) {
		boolean result = false;
		try {
			Bitmap bitmap;
			bitmap = bitmapDecode(path, width, height);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

			byte[] bt = baos.toByteArray();
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bt);
				fos.flush();
			} finally {
				fos.close();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null && file.exists())
				file.delete();
		} catch (OutOfMemoryError e) {
		}
		return result;
	}

	public static Bitmap bitmapChangeColor(Bitmap bitmap, int color) {

		// A mutable ARGB_8888 copy is needed so the canvas can draw on it and keep alpha.
		Bitmap bt = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(bt);
		Paint paint = new Paint();

		paint.setColor(color);
		Rect area = new Rect();

		area.right = bitmap.getWidth();
		area.bottom = bitmap.getHeight();

		PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN);

		c.drawRect(area, paint);

		paint.setXfermode(porterDuffXfermode);

		// DST_IN keeps the color fill only where the original has alpha, scaled by that alpha, so
		// the result is a one-color silhouette of the original.
		c.drawBitmap(bitmap, area, area, paint);

		return bt;
	}

	public static Bitmap bitmapDecode(String strPath, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = null;
		FileInputStream is = null;
		// The first pass reads only the dimensions into options, so the sample size is chosen
		// before any pixels are allocated.
		options.inJustDecodeBounds = true;
		try {
			is = new FileInputStream(strPath);
			BitmapFactory.decodeStream(is, null, options);
			options.inSampleSize = reckonThumbnail(options.outWidth,
					options.outHeight, reqWidth, reqHeight);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		is = null;
		try {
			is = new FileInputStream(strPath);
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel and drops alpha. If the decode fails, null is
			// returned.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
}
