/*
 * Every helper here that saves goes through the private writeJpeg, so each file written is a JPEG
 * with transparent areas flattened onto white. Photos are shrunk in two steps: scalePhoto reads
 * only the bounds and the byte size to decide, then compressBitmap decodes at a power-of-two
 * sample size. Page joining goes through joinVertically, which measures the total size first and
 * draws second. Paper homework pages share one folder and are counted by matching their names
 * against a pattern.
 */
package com.zendeza.cloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Picture files: cache and delete JPEG files, shrink photos, join pages into one picture and
 * draw views into bitmaps.
 */
public class PictureUtil {
    /** Longest side, in pixels, that a photo keeps before it is shrunk. */
    private static final int MAX_SIDE = 1280;
    /** Photos larger than this many bytes are shrunk even when small enough in pixels. */
    private static final long MAX_PHOTO_BYTES = 500 * 1024;

    /** Deletes the "<key>.jpg" file that cacheBitmap wrote; the bitmap itself is left alone. */
    public static void deleteFile(Bitmap bitmap, File dir, String key) {
        // The result of delete is dropped, so a missing file passes without notice.
        new File(dir, key + ".jpg").delete();
    }

    /** Writes the bitmap to "<key>.jpg" in dir, creating dir when needed. */
    public static void cacheBitmap(Bitmap bitmap, File dir, String key) {
        // A recycled bitmap can't be compressed, so it is skipped instead of written.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // mkdirs also returns false when the folder already exists, so its result is not checked.
        // writeJpeg's result is dropped too.
        dir.mkdirs();
        writeJpeg(bitmap, new File(dir, key + ".jpg"), 100);
    }

    /**
     * Deletes every file in dir whose name starts with the given name, e.g. all pictures of one
     * homework. Returns false when one of them could not be deleted.
     */
    public static boolean deletePic(Context context, File dir, String name) {
        // listFiles returns null for a missing or unreadable folder. That case and a null name
        // both count as success, because there is nothing to delete.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || name == null) {
            return true;
        }
        boolean success = true;
        for (File file : files) {
            // This uses startsWith, not an exact match. Name "12" also removes "123_1.jpg", so use
            // a prefix that ends in a separator when that matters.
            if (file.isFile() && file.getName().startsWith(name)) {
                // &= keeps the loop going after a failure, so every matching file is tried and a
                // single failure makes the whole result false.
                success &= file.delete();
            }
        }
        return success;
    }

    /** Decodes the picture at path shrunk by a power of two so that its longest side fits 1280. */
    public static Bitmap compressBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Example, a 4000x3000 photo: 4000/1 and 4000/2 exceed 1280, but 4000/4 = 1000 fits, so
        // sampleSize is 4 and the result is about 1000x750. An unreadable file leaves the sides at
        // -1, and the second decode returns null.
        while (side / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        // Fresh options turn inJustDecodeBounds off, so real pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The photo file itself when it is small enough, else a shrunk copy named
     * "compress_<name>.jpg" in the picture folder. If the copy can't be made, the original is
     * returned.
     */
    public static File scalePhoto(Uri uri, String name) {
        // uri.getPath() is used directly as a file path, so the uri must point at a local file.
        File source = new File(uri.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        // The photo is used as it is only when both limits hold. A 1200px photo of 600 KB is still
        // re-encoded because of its byte size.
        if (Math.max(options.outWidth, options.outHeight) <= MAX_SIDE
                && source.length() <= MAX_PHOTO_BYTES) {
            return source;
        }
        Bitmap bitmap = compressBitmap(source.getAbsolutePath());
        if (bitmap == null) {
            return source;
        }
        // A given name always maps to the same file, so a later call with that name overwrites the
        // earlier copy.
        File target = new File(Utils.getPictureDir(), "compress_" + name + ".jpg");
        boolean saved = writeJpeg(bitmap, target, 80);
        // The shrunk bitmap is only needed for writing, so it is recycled whether or not saving
        // worked.
        bitmap.recycle();
        return saved ? target : source;
    }

    /**
     * Stacks the pictures top to bottom, each scaled to the width of the first one; null entries
     * are skipped. Returns null when there is no picture.
     */
    public static Bitmap generateScaleBitmap(List<Bitmap> bitmaps) {
        return joinVertically(bitmaps, true);
    }

    /**
     * Stacks the pictures top to bottom at their own size, left-aligned on white; null entries
     * are skipped. Returns null when there is no picture.
     */
    public static Bitmap generateVerticalBitmap(List<Bitmap> bitmaps) {
        return joinVertically(bitmaps, false);
    }

    private static Bitmap joinVertically(List<Bitmap> bitmaps, boolean sameWidth) {
        List<Bitmap> pictures = new ArrayList<Bitmap>();
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                // Recycled bitmaps are dropped along with the nulls, because drawing a recycled
                // bitmap throws.
                if (bitmap != null && !bitmap.isRecycled()) {
                    pictures.add(bitmap);
                }
            }
        }
        if (pictures.isEmpty()) {
            return null;
        }
        // In same-width mode the first picture sets the width; otherwise the widest picture does.
        int width = sameWidth ? pictures.get(0).getWidth() : 0;
        int height = 0;
        for (Bitmap bitmap : pictures) {
            if (sameWidth) {
                // Integer maths scales each height by the width ratio: a 500x1000 picture joined
                // at width 1000 adds 1000*1000/500 = 2000. The drawing loop repeats the same
                // expression, so the rows add up exactly to the canvas height.
                height += bitmap.getHeight() * width / bitmap.getWidth();
            } else {
                width = Math.max(width, bitmap.getWidth());
                height += bitmap.getHeight();
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // In the mode that keeps sizes, the white shows to the right of narrower pictures.
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (Bitmap bitmap : pictures) {
            int w = sameWidth ? width : bitmap.getWidth();
            int h = sameWidth ? bitmap.getHeight() * width / bitmap.getWidth() : bitmap.getHeight();
            // A null source rect means the whole bitmap, stretched into the target rect.
            canvas.drawBitmap(bitmap, null, new Rect(0, top, w, top + h), null);
            top += h;
        }
        return result;
    }

    /**
     * Number of pages saved for one question of paper homework: the files "<prefix>_<n>.jpg" or
     * "<prefix>_<n>_photo.jpg" in the paper homework folder, where prefix is
     * "<assignment id>_<question id>".
     */
    public static int getSameQuestionPicCount(String prefix) {
        File[] files = Utils.getPaperHomeworkCacheDir().listFiles();
        if (files == null) {
            return 0;
        }
        // quote stops characters in the prefix from acting as regex syntax. Prefix "7_3" matches
        // "7_3_1.jpg" and "7_3_2_photo.jpg" but not "7_3_1.png" or "7_31.jpg".
        Pattern page = Pattern.compile(Pattern.quote(prefix) + "_\\d+(_photo)?\\.jpg");
        int count = 0;
        for (File file : files) {
            if (page.matcher(file.getName()).matches()) {
                count++;
            }
        }
        return count;
    }

    /** The last path segment of a URL without its query, e.g. "a.jpg" for "http://h/x/a.jpg?v=1". */
    public static String getFileNameFromString(String url) {
        String path = Uri.parse(url).getPath();
        // When the URI has no path component, the input is returned as given.
        if (path == null) {
            return url;
        }
        // A path ending in a slash gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Draws the view, at its laid-out size, into a new bitmap. */
    public static Bitmap getViewBitmap(View view) {
        // Each side is at least 1 because createBitmap rejects zero sizes, so a view not yet laid
        // out draws into a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the whole content of the scroll view, including the part scrolled out of sight. */
    public static Bitmap getBitmapByView(ScrollView scrollView) {
        int height = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            // ScrollView allows only one direct child, and that child's height is the whole
            // content, which can exceed the scroll view's own height.
            height += scrollView.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(scrollView.getWidth(), 1), Math.max(height, 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted white first, so transparent parts of the content come out white.
        canvas.drawColor(Color.WHITE);
        scrollView.draw(canvas);
        return bitmap;
    }

    /** Saves the bitmap as "<name>.jpg" in dir and returns its path, or null when that fails. */
    public static String savePic(File dir, String name, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        // Unlike saveBitmap, this always overwrites an existing file and reports failure as null
        // instead of throwing.
        return writeJpeg(bitmap, file, 100) ? file.getAbsolutePath() : null;
    }

    /**
     * Saves the bitmap as JPEG to dirPath + fileName (dirPath ends with a slash). An existing file
     * is kept unless replace is true.
     */
    public static void saveBitmap(String dirPath, Bitmap bitmap, String fileName, int quality,
                                  boolean replace) throws IOException {
        File dir = new File(dirPath);
        dir.mkdirs();
        File file = new File(dir, fileName);
        // With replace false an existing file wins and the call returns without error, even if
        // that file holds a different picture.
        if (file.exists() && !replace) {
            return;
        }
        if (!writeJpeg(bitmap, file, quality)) {
            throw new IOException("Can't write " + file);
        }
    }

    /** JPEG has no transparency, so transparent parts are put on white first. */
    private static boolean writeJpeg(Bitmap bitmap, File file, int quality) {
        Bitmap opaque = bitmap;
        // hasAlpha is a flag on the bitmap, so a bitmap flagged with alpha is copied even when all
        // of its pixels are opaque.
        if (bitmap.hasAlpha()) {
            opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress's own false result is returned, and a failure to open the file becomes
            // false as well.
            return opaque.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // Only the temporary white-backed copy is recycled; the caller's bitmap stays usable.
            if (opaque != bitmap) {
                opaque.recycle();
            }
        }
    }
}
