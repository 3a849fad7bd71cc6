/*
 * Loads an image from external storage at reduced size, reads its EXIF orientation, rotates the
 * pixels to upright and writes the result back over the same file as PNG. saveRotatedCopy runs the
 * chain decodeSampledBitmap, readExifRotation, rotateBitmap, saveBitmap in that order. The first
 * three are public and also work alone. rotateBitmap consumes its input bitmap, so each step must
 * use only the bitmap returned by the previous one.
 */
package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static File lastSavedFile;

    /**
     * Decodes the named file from external storage, applies its EXIF rotation and writes the
     * result back over the same file, so the original pixels are replaced.
     * A missing or undecodable file is left as it is.
     */
    public static void saveRotatedCopy(String name) {
        String filePath = Environment.getExternalStorageDirectory() + "/" + name;
        Bitmap bitmap = decodeSampledBitmap(new File(Environment.getExternalStorageDirectory(), name), 100);
        if (bitmap == null) {
            return;
        }
        // The orientation must be read before the save on the next line, because that save
        // overwrites the file with a PNG and the EXIF data is lost.
        int rotateDegree = readExifRotation(filePath);
        saveBitmap(rotateBitmap(bitmap, rotateDegree), name);
    }

    private static void saveBitmap(Bitmap bitmap, String name) {
        lastSavedFile = new File(Environment.getExternalStorageDirectory(), name);
        try {
            FileOutputStream out = new FileOutputStream(lastSavedFile);
            // PNG is lossless, so Android ignores the quality argument of 50 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions. The second decodes with a
     * power-of-two sample size chosen so that both sides stay at least about wantedSize. A missing
     * file returns null silently, and other I/O errors are printed and also return null.
     */
    public static Bitmap decodeSampledBitmap(File file, int wantedSize) {
        FileInputStream input = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            input = new FileInputStream(file);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
            // memory is allocated, so the stream is reopened below for the real decode.
            BitmapFactory.decodeStream(input, null, options);

            input.close();
            input = null;

            if (wantedSize <= 0) {
                wantedSize = 70;
            }
            int sampleSize = 1;
            int width = options.outWidth;
            int height = options.outHeight;
            // Example with wantedSize 100 on a 4000x3000 image: the size halves to 2000x1500,
            // 1000x750, 500x375 and 250x187, with sampleSize reaching 16. It stops because 187/2
            // is 93, below 100.
            while ((width / 2 >= wantedSize) && (height / 2 >= wantedSize)) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
            // Backs off one step so the decoded image is at least twice wantedSize. In the example
            // above, 16 becomes 8 and the decode is about 500x375.
            if (sampleSize >= 2) {
                sampleSize /= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            input = new FileInputStream(file);
            Bitmap bmp = BitmapFactory.decodeStream(input, null, options);
            input.close();
            input = null;
            return bmp;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 读取照片exif信息中的旋转信息
     *
     * @param filepath 照片文件路径
     * @return 旋转角度，0,90,180或270
     */
    public static int readExifRotation(String filepath) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                default:
                    break;
            }
            return rotationAngle;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Rotates about the centre. createBitmap sizes the output to the rotated bounds, so 90 and 270
     * swap width and height. Returns the same object unchanged for an angle of 0 or a null input.
     */
    public static Bitmap rotateBitmap(Bitmap original, int rotationAngle) {
        if (rotationAngle == 0 || original == null) {
            return original;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, original.getWidth() / 2, original.getHeight() / 2);
        Bitmap tmp = original;
        original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        // The source is recycled, so callers must not touch the bitmap they passed in once a
        // rotated copy is returned.
        tmp.recycle();
        return original;
    }
}
