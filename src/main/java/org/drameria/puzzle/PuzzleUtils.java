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
     * Produces "custom_" plus a 14-digit local timestamp plus ".chr", with no name part.
     */
    public static String customFileNameNoSuffix(Date date)
    {
        return (new StringBuilder("custom_")).append(TIMESTAMP_FORMAT.format(date)).append(".chr").toString();
    }

    public static Set getTagWords()
    {
        return new HashSet(Arrays.asList("toy cartoon movie kid kids child children student study educate education game gaming".split(" ")));
    }

    public static String cameraFileName(Date date)
    {
        return (new StringBuilder("camera_")).append(TIMESTAMP_FORMAT.format(date)).append(".jpg").toString();
    }

    /**
     * Inserts the given name between the timestamp and ".chr", separated by an underscore.
     */
    public static String customFileName(Date date, String s)
    {
        return (new StringBuilder("custom_")).append(TIMESTAMP_FORMAT.format(date)).append("_").append(s).append(".chr").toString();
    }

    @Deprecated
    public static int[] decodeSizeFromId(int i)
    {
        int ai[] = new int[2];
        ai[0] = -1;
        ai[1] = -1;
        String s = (new StringBuilder("10000")).append(TWO_DIGIT_FORMAT.format(0L)).append(TWO_DIGIT_FORMAT.format(0L)).toString();
        String s1 = String.valueOf(i);
        int k = String.valueOf(i).length();
        int l = s.length();
        if(s1.startsWith("10000") && k == l)
        {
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
     * 0}. j must not be 0.
     */
    public static int[] toRowCol(int i, int j)
    {
        int k = i - 1;
        int l = j;
        int i1 = k / l;
        int j1 = k % j;
        return (new int[] {
            i1, j1
        });
    }

    /**
     * Maps the EXIF orientation tag to degrees: 6 gives 90, 3 gives 180, 8 gives 270. Every other
     * value, a missing tag or an unreadable file gives 0.
     */
    public static int readExifRotation(String s)
    {
        int i = 0;
        try
        {
            ExifInterface exifinterface = new ExifInterface(s);
            String s1 = exifinterface.getAttribute("Orientation");
            switch(Integer.parseInt(s1))
            {
            default:
                break;

            case 1: // '\001'
                break;

            case 6: // '\006'
                i = 90;
                break;

            case 3: // '\003'
                i = 180;
                break;

            case 8: // '\b'
                i = 270;
                break;
            }
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch(NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
        }
        return i;
    }

    /**
     * Only absolute paths are accepted; anything else returns null. The result keeps its trailing
     * slash, e.g. "/a/b/c" and "/a/b/c/" both give "/a/b/".
     */
    public static String getParentDir(String s)
    {
        String s1 = null;
        if(s != null && s.startsWith("/"))
        {
            String s2;
            int k;
            if(s.endsWith("/"))
                s2 = s.substring(0, -1 + s.length());
            else
                s2 = s;
            k = s2.lastIndexOf("/");
            s1 = s2.substring(0, k + 1);
        }
        return s1;
    }

    /**
     * s must not be null. Drops the directory, then removes ".chr" and "custom_", e.g.
     * ".../custom_123_cat.chr" gives "123_cat".
     */
    public static String getFileBaseName(String s)
    {
        String s1 = s.substring(s.lastIndexOf(File.separator) + 1);
        s1 = s1.replace(".chr", "");
        return s1.replaceAll("custom_", "");
    }

    /**
     * Returns the name of the containing directory, e.g. "/a/b/c.jpg" gives "b" and "/c.jpg" gives
     * "".
     */
    public static String getFileName(String s)
    {
        String s1 = getParentDir(s);
        if(s1 != null)
        {
            int i = s1.indexOf("/");
            if(i != -1)
            {
                String s2 = s1.substring(0, -1 + s1.length());
                int k = s2.lastIndexOf("/");
                s1 = s2.substring(k + 1);
            }
        }
        return s1;
    }

    /**
     * Inverse of toRowCol, giving a 1-based index: row 2, col 0 with 3 columns gives 7.
     */
    public static int computeIndex(int i, int j, int k)
    {
        return i * k + j + 1;
    }

    /**
     * Returns the storage root only when it is mounted and writable, otherwise null.
     */
    public static String getSdCardPath()
    {
        String s = Environment.getExternalStorageState();
        if(s != null && "mounted".equals(s) && Environment.getExternalStorageDirectory().canWrite())
            return Environment.getExternalStorageDirectory().getPath();
        return null;
    }

    /**
     * Takes seconds and formats them in GMT as H:mm:ss, dropping a leading "0:". For example, 75
     * gives "01:15" and 3725 gives "1:02:05". Whole days are lost, so 86400 gives "00:00".
     */
    public static String formatTime(long l)
    {
        Calendar calendar = Calendar.getInstance();
        long l1 = 1000L * l;
        calendar.setTimeInMillis(l1);
        SimpleDateFormat simpledateformat = new SimpleDateFormat("H:mm:ss", Locale.ENGLISH);
        TimeZone timezone = TimeZone.getTimeZone("GMT");
        simpledateformat.setTimeZone(timezone);
        Date date = calendar.getTime();
        String s = simpledateformat.format(date);
        String s1 = s;
        if(s.startsWith("0:"))
            s1 = s1.substring(2);
        return s1;
    }

    /**
     * Returns some ordering of 0..i-1, with each slot swapped with a random position. 0 gives an
     * empty array; a negative value throws.
     */
    public static int[] shuffledIndices(int i)
    {
        int ai[] = new int[i];
        for(int j = 0; j < i; j++)
            ai[j] = j;

        Random random = new Random();
        for(int j = 0; j < i; j++)
        {
            int k = random.nextInt(i);
            int i1 = ai[j];
            ai[j] = ai[k];
            ai[k] = i1;
        }

        return ai;
    }

    /**
     * Returns false if the file cannot be opened or the copy fails.
     */
    public static boolean copyStreamToFile(InputStream inputstream, File file)
    {
        boolean flag = false;
        try
        {
            flag = copyStream(inputstream, new FileOutputStream(file));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return flag;
    }

    /**
     * Copies in 8 KB chunks and returns true only if end of stream was reached. Both streams are
     * closed, including the ones passed in. A null stream returns false and nothing is closed.
     */
    public static boolean copyStream(InputStream inputstream, FileOutputStream fileoutputstream)
    {
        boolean flag = false;
        if(inputstream != null && fileoutputstream != null)
        {
            BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream);
            BufferedOutputStream bufferedoutputstream = null;
            try
            {
                bufferedoutputstream = new BufferedOutputStream(fileoutputstream);
                byte abyte0[] = new byte[8192];
                do
                {
                    int i = bufferedinputstream.read(abyte0, 0, 8192);
                    if(i == -1)
                    {
                        flag = true;
                        break;
                    }
                    bufferedoutputstream.write(abyte0, 0, i);
                } while(true);
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
            finally
            {
                if(bufferedoutputstream != null)
                    try
                    {
                        bufferedoutputstream.close();
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                try
                {
                    bufferedinputstream.close();
                }
                catch(IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
            }
        }
        return flag;
    }

    private static final String TAG;
    public static final DecimalFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    static 
    {
        String s = PuzzleUtils.class.getName();
        TAG = s;
    }
}
