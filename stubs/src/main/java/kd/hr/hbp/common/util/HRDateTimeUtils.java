// Stand-in for the HR platform's HRDateTimeUtils.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses text to a Date with a SimpleDateFormat pattern.
 */
public class HRDateTimeUtils {
    public static Date parseDate(String text, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(text);
    }
}
