/*
 * Static image helpers that read and write bitmaps in app-private storage or the external Pictures
 * directory, and shrink a photo into Base64 JPEG text. The external readers check isSdReadable
 * first and return null when storage is unavailable or decoding fails. The savers return false on
 * failure. getImageOnStringBase64Compressed decodes bounds only, then uses calculateInSampleSize,
 * so the full-size image is never loaded before downsampling.
 */
package com.fennenex.radecfoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CUtilFile {

    /**
     * Needs outWidth and outHeight from a bounds-only decode, and returns the largest power of two
     * that keeps half of each side at or above the request. Example: 3264x2448 with request
     * 320x240 has halves 1632x1224; 1, 2 and 4 pass (1224/4=306≥240, 1632/4=408≥320) but 8 fails
     * (153<240), so it returns 8 and the image decodes at 408x306. An image no larger than the
     * request gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Record Raw height and width
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // Height and width larger than the requested height and width
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to an app-private file, replacing any file of that
     * name; logs and returns false on any exception.
     */
    public static boolean saveImageToInternalStorage(Bitmap image, String afilename, Context acontext){

        try {
            // Use the compress method on the Bitmap object to write image to output stream
            FileOutputStream fos = acontext.openFileOutput(afilename, Context.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
                Log.e("saveToInternalStorage()", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * True when external storage is mounted read-write or read-only; any other state gives false.
     */
    public static boolean isSdReadable() {

        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
            Log.i("isSdReadable", "External storage card is readable.");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            Log.i("isSdReadable", "External storage card is readable.");
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Decodes an app-private file by name; returns null if the file can't be opened or decoded.
     */
    public static Bitmap getImageTFromInternalStorage(Context acontext, String afilename) {

        Bitmap thumbnail = null;

        try {
            File filePath = acontext.getFileStreamPath(afilename);
            FileInputStream fi = new FileInputStream(filePath);
            thumbnail = BitmapFactory.decodeStream(fi);
            fi.close();
        } catch (Exception ex) {
            Log.e("Error GImage", ex.getMessage());
        }

        return thumbnail;

    }

    /**
     * Ends with a slash so callers can append a bare file name.
     */
    public static String getPicturesDir(){
        return Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_PICTURES+"/";
    }

    /**
     * Creates the Pictures directory if needed and replaces any file of that name with a
     * quality-100 JPEG; returns true only if the write finished.
     */
    public static boolean saveImageToExternalStorage(Bitmap image, String afilename) {

        boolean resultado = false;
        try {
            String myDirPath = CUtilFile.getPicturesDir();
            File myDir = new File(myDirPath);
            myDir.mkdirs();


            File file = new File (myDir, afilename);
            if (file.exists ()) file.delete ();
            FileOutputStream fos = new FileOutputStream (file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            resultado = true;
        } catch (Exception e) {
             Log.e("saveToExternalStorage()", e.getMessage());
        }
        return resultado;
    }

    /**
     * Takes a name relative to getPicturesDir; getImageTFromExternalStorageFullPath below takes an
     * absolute path instead.
     */
    public static Bitmap getImageTFromExternalStorage(Context acontext, String afilename){

        String s;
        Bitmap thumbnail = null;


        try  {
            if (CUtilFile.isSdReadable()) {
                s = CUtilFile.getPicturesDir()+afilename;
                thumbnail = BitmapFactory.decodeFile(s);
            }
        } catch (Exception ex) {
                    Log.e("Error GImage", ex.getMessage());
                    thumbnail = null;
            }

        return thumbnail;
    }

    public static Bitmap getImageTFromExternalStorageFullPath(Context acontext, String afullfilename){

        Bitmap thumbnail = null;
        try  {
            if (CUtilFile.isSdReadable()) {
                thumbnail = BitmapFactory.decodeFile(afullfilename);
            }
        } catch (Exception ex) {
            Log.e("Error GImage", ex.getMessage());
            thumbnail = null;
        }
        return thumbnail;
    }


     // Downsamples the image, overwrites the file with it and returns it as JPEG in Base64 ("" if it can't be decoded)
     public static String getImageOnStringBase64Compressed(String aFullFilename, int width, int height){

         Bitmap aBitmap;
         String fsb64 = null;


         // This first pass only fills outWidth and outHeight, so the full photo is not loaded into
         // memory.
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         options.inPreferredConfig = Bitmap.Config.ARGB_8888;

         BitmapFactory.decodeFile(aFullFilename,options);

         options.inSampleSize = CUtilFile.calculateInSampleSize(options, width, height);
         options.inJustDecodeBounds = false;


         // Decodes at 1/inSampleSize of each side; a missing or undecodable file yields null.
         aBitmap = BitmapFactory.decodeFile(aFullFilename,options);
         if (aBitmap == null) return "";

         ByteArrayOutputStream fs = new ByteArrayOutputStream();

         // Replaces the file with the downsampled image, so a second call on the same path starts
         // from the smaller image. A write failure is only logged, and the Base64 is still
         // produced.
         try {
             FileOutputStream fos = new FileOutputStream(aFullFilename);
             aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
             fos.close();
         } catch (FileNotFoundException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }

         // The returned copy uses quality 80, lower than the 100 used for the file.
         aBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fs);

         // recycle has to follow both compress calls, because a recycled bitmap can no longer be
         // compressed.
         aBitmap.recycle();
         Log.d("bmp size", Integer.toString(fs.size()));

         byte[] bytes = fs.toByteArray();

         // DEFAULT wraps the Base64 text with line breaks.
         fsb64 = Base64.encodeToString(bytes, Base64.DEFAULT);

         return fsb64;
     }
}
