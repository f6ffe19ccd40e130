/*
 * Wraps one java.util.Date as a script-visible structure whose native commands, registered by name
 * in the constructor, read, reset or compare that single shared date field. Readers such as day
 * and hour go through formatDate, which renders the date with a SimpleDateFormat pattern in the
 * default time zone, and convert_to_string first rewrites readable tokens into such a pattern.
 * set_date parses text into the field and set_to_now resets it to the current time. compare_date
 * and date_diff read the date field of another instance passed as the argument. Each command is an
 * inner class so it can read and replace the enclosing object's date.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ZPEDateObject extends ZPEStructure {

  private static final long serialVersionUID = 5509274683876442075L;
  /**
   * Starts at the moment of construction, so a fresh object reads as now until set_date or setDate
   * replaces it.
   */
  Date date = new Date();

  /**
   * Registers every script command under the name scripts call it by; each handler is an inner
   * class bound to this instance.
   */
  public ZPEDateObject(YASSRuntimeInterpreter r, ZPEVariableContainer p) {
    super(r, p, "ZPEDateObject");
    addNativeMethod("set_date", new set_date_Command());
    addNativeMethod("set_to_now", new set_to_now_Command());
    addNativeMethod("convert_to_string", new convert_to_string_Command());
    addNativeMethod("date_diff", new date_diff_Command());
    addNativeMethod("compare_date", new compare_date_Command());
    addNativeMethod("hour", new hour_Command());
    addNativeMethod("minute", new minute_Command());
    addNativeMethod("second", new second_Command());
    addNativeMethod("day", new day_Command());
    addNativeMethod("month", new month_Command());
    addNativeMethod("year", new year_Command());
  }


  /**
   * Stores the given reference itself rather than a copy, so later changes to that Date object
   * show up in every reader here.
   */
  public void setDate(Date d) {
    date = d;
  }


  class day_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // dd is the day of the month padded to two digits, so the 5th gives "05".
      return formatDate("dd");
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class hour_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // "H" is the 24-hour clock (0 to 23) with no padding, so 15:05 gives "15".
      return formatDate("H");
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class year_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // yyyy gives the full year with at least four digits.
      return formatDate("yyyy");
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class minute_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // Lowercase mm is minutes, padded to two digits; uppercase MM would be the month.
      return formatDate("mm");
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


  class second_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // ss is seconds within the minute, padded to two digits, so 7 seconds gives "07".
      return formatDate("ss");
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class month_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // MM is the month as a number padded to two digits, January giving "01".
      return formatDate("MM");
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


  @Override

  public String toString() {
    // Date.toString uses its fixed layout in the default time zone, the same text that set_to_now
    // returns.
    return date.toString();
  }


  /**
   * Builds a fresh formatter per call because SimpleDateFormat holds mutable state and is not safe
   * to share across threads; pattern letters are case-sensitive.
   */
  private String formatDate(String format) {
    return new SimpleDateFormat(format).format(date);
  }

  class set_date_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"date", "format"};
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // Without a format argument the text is read as year, month and day separated by dashes.
      String format = "yyyy-MM-dd";
      if (parameters.containsKey("format")) {
        format = parameters.get("format").toString();
      }
      // Any failure while reading or parsing the date argument, including a missing date, is
      // reported through the runtime as a format problem and the command yields false.
      try {
        date = HelperFunctions
            .StringToDate(parameters.get("date").toString(), format);
        return true;
      } catch (Exception e) {
        GetRuntime().ThrowInterpreterError("Date creation failed. Possible format issue");
        return false;
      }
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class set_to_now_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // Replaces the field with the current time and hands the script the same text toString would
      // give.
      date = new Date();
      return date.toString();
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


  class convert_to_string_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"format"};
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      String format = parameters.get("format").toString();

      // Each readable token becomes SimpleDateFormat letters while other text passes through, so
      // any leftover letters are read as pattern letters too; for example "SHORT_HOUR:MINUTES"
      // becomes "H:mm", giving "9:05" at five past nine in the morning.
      format = format.replace("FULL_YEAR", "yyyy");
      format = format.replace("SHORT_YEAR", "yy");
      // MMM and EEE give abbreviated month and weekday names in the default locale rather than
      // numbers.
      format = format.replace("FULL_MONTH", "MMM");
      format = format.replace("SHORT_MONTH", "MM");
      format = format.replace("FULL_DAY", "EEE");
      format = format.replace("SHORT_DAY", "dd");
      // SHORT_HOUR maps to H, the 24-hour clock, and FULL_HOUR to h, the 12-hour clock, which
      // AM_OR_PM can qualify.
      format = format.replace("SHORT_HOUR", "H");
      format = format.replace("FULL_HOUR", "h");
      format = format.replace("MINUTES", "mm");
      // MILLISECONDS contains SECONDS, so it has to be replaced first
      format = format.replace("MILLISECONDS", "SSS");
      format = format.replace("SECONDS", "ss");

      format = format.replace("AM_OR_PM", "a");
      format = format.replace("DAY_IN_YEAR", "D");
      format = format.replace("WEEK_IN_YEAR", "w");
      format = format.replace("WEEK_IN_MONTH", "W");
      // An unknown pattern letter makes SimpleDateFormat throw IllegalArgumentException; the error
      // is printed and an empty string returned so the script keeps running.
      try {
        return new SimpleDateFormat(format).format(date);
      } catch (Exception e) {
        e.printStackTrace();
        Main.PrintError("convert_to_string: Invalid date format");
        return "";
      }
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class compare_date_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"date"};
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      // Only another date structure can be compared, and its date field is read directly.
      if (parameters.get("date") instanceof ZPEDateObject) {
        Date date1 = date;
        Date date2 = ((ZPEDateObject) parameters.get("date")).date;
        // Results are strings, not numbers: "1" when this date is later, "-1" when earlier, "0"
        // when both hold the same millisecond.
        if (date1.after(date2)) {
          return "1";
        } else if (date1.before(date2)) {
          return "-1";
        } else if (date1.equals(date2)) {
          return "0";
        }

      } else {
        GetRuntime().ThrowInterpreterError("Parameter 1 must be of type Date Object.");
      }
      // Reached only when the argument was not a date object and the runtime's error call returns,
      // since the three branches above cover every pair of dates.
      return false;
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }

  class date_diff_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"date", "format"};
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      if (parameters.get("date") instanceof ZPEDateObject) {
        String type = "days";
        ZPEDateObject d2 = (ZPEDateObject) parameters.get("date");

        // The unit is read from format only when more than one parameter is present; otherwise it
        // stays days.
        if (parameters.size() > 1) {
          type = parameters.get("format").toString();
        }
        // Subtracts the argument's time from this one's and truncates toward zero in the chosen
        // unit: if this date is 90 minutes after the argument, hours gives 1 and minutes 90, while
        // the reverse order gives -1 and -90.
        if (type.equals("seconds")) {
          return (int) ((date.getTime() - d2.date.getTime()) / 1000);
        } else if (type.equals("minutes")) {
          return (int) ((date.getTime() - d2.date.getTime()) / (60 * 1000));
        } else if (type.equals("hours")) {
          return (int) ((date.getTime() - d2.date.getTime()) / (60 * 60 * 1000));
        } else {
          return (int) ((date.getTime() - d2.date.getTime()) / (24 * 60 * 60 * 1000));
        }
      } else {
        GetRuntime().ThrowInterpreterError("Both parameter 1 and parameter 2 must be of type Date.");
      }
      // Reached only when the argument was not a date object and the runtime's error call returns.
      return 0;
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


}
