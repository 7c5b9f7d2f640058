/*
 * Validates a month/day/year birthdate typed into three numeric EditText fields. The constructor
 * first fixes an inclusive year range, then installs one InputFilter per field that rejects
 * keystrokes as they are typed. allFieldsHaveData and isBirthdateValid check the finished entry.
 * showBirthdateErrorAlert repeats the same checks in order to explain the first one that fails.
 * The filters and both later checks read minYear and maxYear, so the range is set before the
 * filters are attached.
 */
package com.cymedex.android.mobileplaymaker.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BirthdateInputManager {
    private static final String TAG = "BirthdateInputManager";
    /**
     * Inclusive year bounds set once in the constructor; minYear is always maxYear minus
     * MAX_AGE_YEARS.
     */
    private int maxYear;
    private int minYear;
    private EditText monthEditText;
    private EditText dayEditText;
    private EditText yearEditText;
    /**
     * Fallback year used when no later year is found.
     */
    private static final int DEFAULT_BUILD_YEAR = 2013;

    private static final int MAX_AGE_YEARS = 120;

    public BirthdateInputManager(Context context, EditText monthEditText, EditText dayEditText, EditText yearEditText) {

        /**
         * Only allow users to be MAX_AGE_YEARS old.
         * The accepted year range ends at the later of the current year and DEFAULT_BUILD_YEAR.
         */
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        // maxYear becomes the larger of the current year and the year from the APK's classes.dex
        // entry time, which is floored at DEFAULT_BUILD_YEAR; if the current year were 2030 and
        // the entry year earlier, the range would be 1910-2030.
        int currentYear = cal.get(GregorianCalendar.YEAR);
        int buildYear = DEFAULT_BUILD_YEAR;
        try {
            // Any failure here, such as an unreadable APK or a missing classes.dex entry (ze
            // null), lands in the empty catch and leaves buildYear at DEFAULT_BUILD_YEAR.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            zf.close();
            GregorianCalendar buildCal = (GregorianCalendar) GregorianCalendar.getInstance();
            buildCal.setTime(new Date(time));

            int buildYearFromPackage = buildCal.get(GregorianCalendar.YEAR);
            buildYear = buildYearFromPackage > DEFAULT_BUILD_YEAR ? buildYearFromPackage : DEFAULT_BUILD_YEAR;
        } catch (Exception ex) {
        }

        buildYear = (buildYear > currentYear) ? buildYear : currentYear;
        maxYear = buildYear;
        minYear = maxYear - MAX_AGE_YEARS;

        this.monthEditText = monthEditText;
        this.dayEditText = dayEditText;
        this.yearEditText = yearEditText;

        this.monthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.dayEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.yearEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The filter fields are initialized before the constructor body runs, so they are non-null
        // here; setFilters replaces any filters the field already had.
        this.monthEditText.setFilters(new InputFilter[]{birthDateMonthFilter});
        this.dayEditText.setFilters(new InputFilter[]{birthDateDayFilter});
        this.yearEditText.setFilters(new InputFilter[]{birthDateYearFilter});

    }

    /**
     * InputFilter contract: returning null accepts the edit unchanged and returning "" discards
     * the inserted text. The length test looks at the whole source, not just start..end.
     */
    private InputFilter birthDateMonthFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.length() > 2)//max two digits
                return "";
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }

            String destTxt = dest.toString();
            // Rebuilds the text the field would hold after this edit, so deletions are checked as
            // well as insertions.
            String resultingTxt = destTxt.substring(0, dstart)
                    + source.subSequence(start, end)
                    + destTxt.substring(dend);

            if (resultingTxt != null && resultingTxt.length() >= 1) {
                int input = Integer.parseInt(resultingTxt);
                // A single digit is always allowed, so "0" or "1" can start "05" or "12"; once the
                // text has two digits it must be 1-12, so typing 3 after 1 gives "13" and is
                // refused.
                boolean isMonthValid =
                        !((resultingTxt.length() > 1) && (input < 1 || input > 12));
                if (!isMonthValid) {
                    return "";
                }
            }
            return null;
        }

    };

    private InputFilter birthDateDayFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.length() > 2)//max two digits
                return "";
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }

            String destTxt = dest.toString();
            String resultingTxt = destTxt.substring(0, dstart)
                    + source.subSequence(start, end)
                    + destTxt.substring(dend);

            if (resultingTxt != null && resultingTxt.length() >= 1) {
                int input = Integer.parseInt(resultingTxt);
                // Only the generic 1-31 limit applies here; isBirthdateValid checks the day
                // against the real length of the chosen month.
                boolean isDayValid =
                        !((resultingTxt.length() > 1) && (input < 1 || input > 31));
                if (!isDayValid) {
                    return "";
                }
            }
            return null;
        }

    };

    private InputFilter birthDateYearFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.length() > 2)//max two digits
                return "";
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }

            String destTxt = dest.toString();
            String resultingTxt = destTxt.substring(0, dstart)
                    + source.subSequence(start, end)
                    + destTxt.substring(dend);

            if (resultingTxt != null && resultingTxt.length() >= 1) {
                int input = Integer.parseInt(resultingTxt);
                // Each prefix length is compared with the same-length prefix of the bounds. With
                // minYear 1910 and maxYear 2030, a first digit must be 1-2, two digits 19-20,
                // three digits 191-203 and four digits 1910-2030. Deleting the leading 1 from 1995
                // leaves 995, which is outside 191-203, so that deletion is refused too.
                switch (resultingTxt.length()) {
                    case 1:
                        if (input < (minYear / 1000) || input > (maxYear / 1000)) {
                            return "";
                        }
                        break;
                    case 2:
                        if (input < (minYear / 100) || input > (maxYear / 100)) {
                            return "";
                        }
                        break;
                    case 3:
                        if (input < (minYear / 10) || input > (maxYear / 10)) {
                            return "";
                        }
                        break;
                    case 4:
                        if (input < minYear || input > maxYear) {
                            return "";
                        }
                        break;
                    case 0:
                        break;
                    // More than four digits can never form a year in range.
                    default:
                        return "";
                }
            }
            return null;
        }

    };

    /**
     * The year needs four characters to count as entered, while the month and day each need only
     * one.
     */
    public boolean allFieldsHaveData() {
        boolean monthFieldHasData = monthEditText.getText().length() > 0;
        boolean dayFieldHasData = dayEditText.getText().length() > 0;
        boolean yearFieldHasData = yearEditText.getText().length() >= 4;

        return (monthFieldHasData && dayFieldHasData && yearFieldHasData);
    }

    /**
     * An empty or non-numeric field makes parseInt throw, and the catch turns that into false.
     */
    public boolean isBirthdateValid() {
        boolean isBirthdateValid = true;

        try {
            int monthInt = Integer.parseInt(monthEditText.getText().toString());
            int dayInt = Integer.parseInt(dayEditText.getText().toString());
            int yearInt = Integer.parseInt(yearEditText.getText().toString());

            // The calendar is built on day 1 of the chosen month only to ask how many days that
            // month has, which makes February leap-aware: 29 in 2000, 28 in 1900.
            Calendar mycal = new GregorianCalendar(yearInt, monthInt - 1, 1);

            Log.v(TAG, "mycal:" + mycal.getTime());

            // Get the number of days in that month
            int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

            isBirthdateValid = monthInt >= 1 && monthInt <= 12 &&
                    dayInt >= 1 && dayInt <= daysInMonth
                    && yearInt >= minYear && yearInt <= maxYear;
        } catch (Exception e) {
            isBirthdateValid = false;
        }

        return isBirthdateValid;
    }

    /**
     * Runs the same checks as isBirthdateValid, in the order month, day, year, and reports only
     * the first failure. If parsing throws, the message stays at the "Unknown error" default.
     * builder.show() displays the dialog and returns it, and the neutral OK button just dismisses
     * it.
     */
    public AlertDialog showBirthdateErrorAlert(Context context) {
        String errorMessage = "Unknown error occurred with birthdate.";
        try {
            int monthInt = Integer.parseInt(monthEditText.getText().toString());
            int dayInt = Integer.parseInt(dayEditText.getText().toString());
            int yearInt = Integer.parseInt(yearEditText.getText().toString());

            GregorianCalendar mycal = new GregorianCalendar(yearInt, monthInt - 1, 1);

            // Get the number of days in that month
            int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

            if (monthInt >= 1 && monthInt <= 12) {
                if (dayInt >= 1 && dayInt <= daysInMonth) {
                    if (yearInt >= minYear && yearInt <= maxYear) {
                        errorMessage = "Birthdate IS valid.  No error.";
                    } else {
                        errorMessage = String.format("Invalid year.  Must be %d-%d.", minYear, maxYear);
                    }
                } else {
                    errorMessage = String.format("Invalid day of month.  Must be 1-%d.", daysInMonth);
                }
            } else {
                errorMessage = "Invalid month.  Must be 1-12.";
            }
        } catch (Exception e) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Birthdate Error");
        builder.setMessage(errorMessage);
        builder.setCancelable(true);
        builder.setNeutralButton("OK", null);
        return builder.show();
    }

}
