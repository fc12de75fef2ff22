/*
 * Static helpers used across the puzzle screens. They build file names stamped with a date, split
 * absolute paths and reverse custom names, and convert between 1-based cell indexes and 0-based
 * row/col. They also read EXIF rotation, format seconds as clock text, shuffle an index array and
 * copy streams. computeIndex and toRowCol are inverses: row 2, col 0 with 3 columns gives 7, and 7
 * gives back {2, 0}. TIMESTAMP_FORMAT is one static instance shared by every name builder.
 */
package org.drameria.puzzle;

import android.media.ExifInterface;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public abstract class PuzzleUtils
{

    public PuzzleUtils()
    {
    }

    /**
     * Gives "custom_" plus the yyyyMMddHHmmss stamp plus ".chr", formatted in the default locale.
     */
    public static String customFileNameNoSuffix(Date date)
    {
        return "custom_" + TIMESTAMP_FORMAT.format(date) + ".chr";
    }

    /**
     * Splits a fixed list of 13 words into a new HashSet on every call. Changing the returned set
     * has no effect on later calls.
     */
    public static Set getTagWords()
    {
        return new HashSet(Arrays.asList("toy cartoon movie kid kids child children student study educate education game gaming".split(" ")));
    }

    public static String cameraFileName(Date date)
    {
        return "camera_" + TIMESTAMP_FORMAT.format(date) + ".jpg";
    }

    /**
     * For example, name "cat" gives "custom_<stamp>_cat.chr". getFileBaseName turns that back into
     * "<stamp>_cat".
     */
    public static String customFileName(Date date, String name)
    {
        return "custom_" + TIMESTAMP_FORMAT.format(date) + "_" + name + ".chr";
    }

    /**
     * Reads a size packed as "10000" followed by two 2-digit fields. For example, 100000405 strips
     * to "0405" and gives {4, 5}. Ids that do not start with "10000", or are not 9 digits long,
     * return {-1, -1}. A field that fails to parse stays -1.
     */
    @Deprecated
    public static int[] decodeSizeFromId(int i)
    {
        int ai[] = new int[2];
        ai[0] = -1;
        ai[1] = -1;
        // Builds "100000000". Only its length, 9, is used.
        String s = (new StringBuilder("10000")).append(TWO_DIGIT_FORMAT.format(0L)).append(TWO_DIGIT_FORMAT.format(0L)).toString();
        String s1 = String.valueOf(i);
        int k = String.valueOf(i).length();
        int l = s.length();
        if(s1.startsWith("10000") && k == l)
        {
            // replaceAll removes every "10000" in the id, not just the leading one.
            String s3 = String.valueOf(i).replaceAll("10000", "");
            try
            {
                ai[0] = TWO_DIGIT_FORMAT.parse(s3.substring(0, 2)).intValue();
            }
            catch(ParseException parseexception)
            {
                parseexception.printStackTrace();
            }
            try
            {
                ai[1] = TWO_DIGIT_FORMAT.parse(s3.substring(2, 4)).intValue();
            }
            catch(ParseException parseexception1)
            {
                parseexception1.printStackTrace();
            }
        }
        return ai;
    }

    /**
     * Converts a 1-based cell index to a 0-based {row, col}, e.g. index 7 with 3 columns gives {2,
     * 0}. cols must not be 0.
     */
    public static int[] toRowCol(int index, int cols)
    {
        int k = index - 1;
        return (new int[] {
            k / cols, k % cols
        });
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. Flipped or transposed
     * orientations fall to the default case and give 0. A missing tag makes parseInt(null) throw
     * NumberFormatException, and an unreadable file throws IOException; both are caught and give
     * 0.
     */
    public static int readExifRotation(String path)
    {
        int degrees = 0;
        try
        {
            switch(Integer.parseInt(new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION)))
            {
            default:
                break;

            case ExifInterface.ORIENTATION_NORMAL:
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        return degrees;
    }

    /**
     * Works only on absolute paths; anything else, or null, returns null. The result keeps its
     * trailing slash, and one trailing slash on the input is ignored. "/sdcard/pics/a.jpg" gives
     * "/sdcard/pics/", "/sdcard/pics/" gives "/sdcard/", and "/" gives "".
     */
    public static String getParentDir(String path)
    {
        String parent = null;
        if(path != null && path.startsWith("/"))
        {
            String trimmed;
            if(path.endsWith("/"))
                trimmed = path.substring(0, path.length() - 1);
            else
                trimmed = path;
            parent = trimmed.substring(0, trimmed.lastIndexOf("/") + 1);
        }
        return parent;
    }

    /**
     * path must not be null. Drops the directory, then removes ".chr" and "custom_", e.g.
     * ".../custom_123_cat.chr" gives "123_cat".
     */
    public static String getFileBaseName(String path)
    {
        String name = path.substring(path.lastIndexOf(File.separator) + 1);
        name = name.replace(".chr", "");
        return name.replaceAll("custom_", "");
    }

    /**
     * Returns the name of the last directory containing the path, not the file's own name. For
     * example, "/sdcard/pics/a.jpg" gives parent "/sdcard/pics/", which gives "pics". It is null
     * for relative paths and "" for "/".
     */
    public static String getFileName(String path)
    {
        String name = getParentDir(path);
        if(name != null)
        {
            if(name.indexOf("/") != -1)
            {
                String parent = name.substring(0, name.length() - 1);
                name = parent.substring(parent.lastIndexOf("/") + 1);
            }
        }
        return name;
    }

    /**
     * A 1-based cell index, laid out row by row. For example, row 1, col 2 with 4 columns gives 7.
     */
    public static int computeIndex(int row, int col, int cols)
    {
        return row * cols + col + 1;
    }

    /**
     * Returns the external storage path only when storage is mounted and writable; otherwise null.
     */
    public static String getSdCardPath()
    {
        String state = Environment.getExternalStorageState();
        if(state != null && Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite())
            return Environment.getExternalStorageDirectory().getPath();
        return null;
    }

    /**
     * Treats the value as elapsed seconds. Formatting in GMT keeps the local time zone from
     * shifting the hours. A zero hour is dropped: 75 gives "01:15", while 3725 gives "1:02:05".
     * Past 24 hours the value wraps, so 90000 gives "1:00:00".
     */
    public static String formatTime(long seconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1000L * seconds);
        SimpleDateFormat format = new SimpleDateFormat("H:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String s = format.format(calendar.getTime());
        if(s.startsWith("0:"))
            s = s.substring(2);
        return s;
    }

    /**
     * Returns some ordering of 0..n-1, with each slot swapped with a random position. 0 gives an
     * empty array; a negative value throws.
     */
    public static int[] shuffledIndices(int n)
    {
        int indices[] = new int[n];
        for(int j = 0; j < n; j++)
            indices[j] = j;

        Random random = new Random();
        for(int j = 0; j < n; j++)
        {
            int k = random.nextInt(n);
            int swapped = indices[j];
            indices[j] = indices[k];
            indices[k] = swapped;
        }

        return indices;
    }

    /**
     * Returns false when the file cannot be opened, for example when its directory does not exist.
     * The copy itself is done by copyStream.
     */
    public static boolean copyStreamToFile(InputStream input, File file)
    {
        boolean copied = false;
        try
        {
            copied = copyStream(input, new FileOutputStream(file));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return copied;
    }

    /**
     * Returns true only when the input reached its end. A read or write error returns false.
     * Either way both streams are closed, the input included. A null input or output returns
     * false, and neither stream is touched.
     */
    public static boolean copyStream(InputStream input, FileOutputStream output)
    {
        boolean complete = false;
        if(input != null && output != null)
        {
            BufferedInputStream in = new BufferedInputStream(input);
            BufferedOutputStream out = null;
            try
            {
                out = new BufferedOutputStream(output);
                byte buffer[] = new byte[8192];
                do
                {
                    // Copies in 8 KB chunks until read returns -1.
                    int count = in.read(buffer, 0, 8192);
                    if(count == -1)
                    {
                        complete = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                } while(true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(out != null)
                    try
                    {
                        // Closing the buffered output also flushes its last chunk into the file.
                        out.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return complete;
    }

    private static final String TAG = PuzzleUtils.class.getName();
    /**
     * Pads to two digits; decodeSizeFromId parses its 2-digit fields with it.
     */
    public static final DecimalFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");
    /**
     * One shared instance formats every timestamp used by the file-name builders.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
}
