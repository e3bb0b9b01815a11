/*
 * Defines the ladder of tick intervals from a year down to one second, coarsest first, that
 * TimeAxis.addTickLevel walks. Each level supplies a nominal length used to decide whether it is
 * worth adding, a label format, and how to find its boundary and the next one. WEEK and OPEN_CLOSE
 * boundaries depend on the instrument's trading hours.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;

import java.util.TimeZone;

/** Time Axis intervals that help determine the hierarchy of tick lines and their labels */
enum TimeAxisInterval
{
  YEAR, M6, MONTH, WEEK, DAY, OPEN_CLOSE, HOUR, M30, M15, M5, M1, S15, S5, S1;
  /**
   * Nominal lengths: YEAR is 365.25 days, M6 186 days, MONTH 31 days and OPEN_CLOSE half a day.
   */
  long millis() {
    return switch(this) {
      case YEAR -> 31557600000L;
      case M6 -> 16070400000L;
      case MONTH -> 2678400000L;
      case WEEK -> 604800000L;
      case DAY -> 86400000L;
      case OPEN_CLOSE -> 43200000L;
      case HOUR -> 60*(long)60000;
      case M30 -> 30*(long)60000;
      case M15 -> 15*(long)60000;
      case M5 -> 5*(long)60000;
      case M1 -> 60000;
      case S15 -> 15000;
      case S5 -> 5000;
      case S1 -> 1000;
    };
  }

  String format(long time, TimeZone tz) {
    return switch(this) {
      case YEAR -> TimeAxis.formatTime(TimeAxis.yearFormat, tz, time);
      case MONTH, M6 -> TimeAxis.formatTime(TimeAxis.monthFormat, tz, time);
      case DAY, WEEK -> TimeAxis.formatTime(TimeAxis.monthDayFormat, tz, time);
      case S15, S5, S1 -> TimeAxis.formatTime(TimeAxis.minuteSecondFormat, tz, time);
      // Whole-minute times use hour:minute and others minute:second. Example: an OPEN_CLOSE
      // boundary at 9:30 gives "9:30".
      default -> time % 60000 == 0 ? TimeAxis.formatTime(TimeAxis.hourMinuteFormat, tz, time) : TimeAxis.formatTime(TimeAxis.minuteSecondFormat, tz, time);
    };
  }

  TimeAxisInterval nextLower() {
    // Relies on declaration order; S1 has no finer level and yields null.
    int next = ordinal()+1;
    if (next >= values().length) return null;
    return values()[next];
  }

  long startPeriod(long time, TimeZone tz, MWInstrument instr, boolean disabled) {
    return switch(this) {
      case YEAR -> Util.getStartOfYear(time, tz);
      case M6 -> Util.getStartOfHalfYear(time, tz);
      case MONTH -> Util.getStartOfMonth(time, tz);
      // Without Sunday trading, the week boundary moves to the following day.
      case WEEK -> { time = Util.getStartOfWeek(time, tz); yield instr.getTradingHours().isTradeOnSunday(disabled) ? time : Util.getStartOfNextDay(time, tz); }
      case DAY -> Util.getStartOfDay(time, tz);
      case OPEN_CLOSE -> instr.getStartOfDay(time, disabled);
      // Aligns fixed-length intervals in local time by subtracting the remainder. Example: M15 at
      // local 10:07 gives 10:00; floorMod keeps the result correct for times before the epoch.
      default -> time - Math.floorMod(time + tz.getOffset(time), millis());
    };
  }

  long nextPeriod(long time, TimeZone tz, MWInstrument instr, boolean disabled) {
    return switch(this) {
      case YEAR -> Util.getStartOfNextYear(time, tz);
      case M6 -> Util.getStartOfNextHalfYear(time, tz);
      case MONTH -> Util.getStartOfNextMonth(time, tz);
      case WEEK -> { time = Util.getStartOfNextWeek(time, tz); yield instr.getTradingHours().isTradeOnSunday(disabled) ? time : Util.getStartOfNextDay(time, tz); }
      case DAY -> Util.getStartOfNextDay(time, tz);
      // Uses the end of the current trading day if it is after time, otherwise the end of the next
      // one.
      case OPEN_CLOSE -> { long ts = instr.getEndOfDay(time, disabled); yield ts > time ? ts : instr.getEndOfNextDay(time, disabled); }
      default -> time + millis();
    };
  }
}
