/*
 * Static helpers for the registration forms. The validators are null-safe and return true when the
 * input is wrong. The date helpers convert between the picker's, the form's and the server's date
 * texts, and getAge computes an age. The date conversions all go through convertDate, which parses
 * strictly and returns the input unchanged when it can't, so a caller never gets an exception from
 * a bad date. The image helpers work on files: createImageFile supplies an empty target for the
 * camera, and compressImage writes a smaller JPEG copy and falls back to the original path on any
 * failure.
 */
package com.solnonia.minkspayaepslibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Validation, date and image helpers shared by the registration screens.
 */
public class DefineMethods {

    /** The date of birth as the form shows it, e.g. 05-03-1990. */
    private static final String SHOWN_DATE = "dd-MM-yyyy";
    /** The date of birth as the server stores it, e.g. 1990-03-05. */
    private static final String SERVER_DATE = "yyyy-MM-dd";
    /** Longest side of a compressed photo, in pixels. */
    private static final int MAX_IMAGE_SIDE = 1024;

    // True for null or blank text. The text "null" is tested by the callers themselves.
    protected static boolean isInvalidValidData(String data) {
        return data == null || data.trim().isEmpty();
    }

    // A valid Indian mobile number has 10 digits and starts with 6 to 9
    protected static boolean isInValidMobileNumber(String mobile_no) {
        // matches() needs the whole text to fit, so a leading country code, a space or an 11-digit
        // text makes the number invalid.
        return mobile_no == null || !mobile_no.matches("[6-9][0-9]{9}");
    }

    protected static boolean isInValidEmailId(String email_id) {
        // The address is trimmed before matching, so surrounding spaces are accepted, and
        // Android's EMAIL_ADDRESS pattern decides the rest.
        return email_id == null || !Patterns.EMAIL_ADDRESS.matcher(email_id.trim()).matches();
    }

    protected static boolean isInValidPinCode(String pin_code) {
        // The code must be exactly six digits, so 56001 and 5600011 both fail.
        return pin_code == null || !pin_code.matches("[0-9]{6}");
    }

    // Five letters, four digits and a letter, e.g. ABCDE1234F
    protected static boolean isInValidPanNo(String pan_no) {
        // Letters of either case pass, so abcde1234f is valid.
        return pan_no == null || !pan_no.matches("[A-Za-z]{5}[0-9]{4}[A-Za-z]");
    }

    // The picker's "d/M/yyyy" to the shown text
    protected static String parseDateDDMMYY(String date) {
        return convertDate(date, "d/M/yyyy", SHOWN_DATE);
    }

    // The server's dob to the shown text
    protected static String parseServerDateDDMMYY(String date) {
        return convertDate(date, SERVER_DATE, SHOWN_DATE);
    }

    // The shown text to the server's dob
    protected static String parseDateYYMMDD(String date) {
        return convertDate(date, SHOWN_DATE, SERVER_DATE);
    }

    // Text that does not match the given pattern, empty text included, comes back as it was
    private static String convertDate(String date, String from, String to) {
        // null becomes the empty string and blank text is returned unchanged, so callers can put
        // the result straight into a field.
        if (isInvalidValidData(date)) {
            return date == null ? "" : date;
        }
        SimpleDateFormat input = new SimpleDateFormat(from, Locale.US);
        // Strict parsing rejects impossible dates such as 31/2/1990 instead of rolling them over
        // into March.
        input.setLenient(false);
        try {
            Date parsed = input.parse(date.trim());
            // Locale.US keeps the digits ASCII whatever the device language. For example, 5/3/1990
            // passed to parseDateDDMMYY gives 05-03-1990.
            return new SimpleDateFormat(to, Locale.US).format(parsed);
        } catch (ParseException e) {
            // Text that doesn't parse is returned as given instead of throwing.
            return date;
        }
    }

    protected static Calendar currentDate() {
        return Calendar.getInstance();
    }

    protected static int currentYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    // Zero-based, as DatePickerDialog expects
    protected static int currentMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    protected static int currentDay(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    // Whole years from the birth date (month 1-12) to today
    protected static int getAge(int year, int month, int day) {
        Calendar today = currentDate();
        int age = today.get(Calendar.YEAR) - year;
        // Calendar months run 0-11, so one is added before comparing with the 1-12 month argument.
        int this_month = today.get(Calendar.MONTH) + 1;
        // The age drops by one until this year's birthday is reached. For someone born on day 15
        // of month 6 thirty years ago, the day before the birthday gives 29 and the birthday
        // itself gives 30.
        if (this_month < month || (this_month == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    // A new empty .jpg in the app's pictures folder, which the FileProvider serves
    protected static File createImageFile(Context context) throws IOException {
        String time_stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // getExternalFilesDir returns null when shared storage isn't available, and that case is
        // turned into an IOException.
        File storage_dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storage_dir == null) {
            throw new IOException("No storage for pictures");
        }
        // The folder may not exist yet on first use, and createTempFile needs it to be there.
        storage_dir.mkdirs();
        // createTempFile adds a unique suffix, so two photos taken in the same second still get
        // different names.
        return File.createTempFile("JPEG_" + time_stamp + "_", ".jpg", storage_dir);
    }

    /**
     * Writes a JPEG copy of the image, scaled down so that its longest side is at most
     * MAX_IMAGE_SIDE, to the temporary folder (the app's cache on Android) and returns its path.
     */
    protected static String compressImage(String path) {
        // A file that can't be read or isn't an image decodes to null, and then the original path
        // is returned unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        // The scale is capped at 1, so smaller images are never enlarged. For example, 4000x3000
        // gives 1024/4000 = 0.256 and a 1024x768 copy.
        float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            File compressed = File.createTempFile("compressed_", ".jpg");
            FileOutputStream out = new FileOutputStream(compressed);
            try {
                // Quality is 80 of 100, and the finally block closes the stream even when compress
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            return compressed.getAbsolutePath();
        } catch (IOException e) {
            // Any write failure falls back to the uncompressed original.
            return path;
        }
    }
}
