/*
 * Tracks elapsed time as whole seconds already spent plus a running interval since
 * TimeStartPending, and formats the sum as HH:MM. Constructing an instance starts the pending
 * interval at the current time.
 */
package com.cyrelor.utils.entities;

import com.cyrelor.utils.SWAGLogger;

import java.util.Calendar;

public class TotalTime implements Cloneable{
  public long TimeSpent;
  public String StartPending;
  public transient Calendar TimeStartPending;

  @Override
  public Object clone() {
    Object totalTime = null;
    try {
      totalTime = super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return totalTime;
  }

  public TotalTime() {
    SWAGLogger.LogDebug("TotalTime()");
    TimeStartPending = Calendar.getInstance();
  }

  public long getTotalTimeInMillis() {
    // Null means there is no running interval, so only the stored seconds count.
    if (TimeStartPending == null) {
      return TimeSpent * 1000;
    }
    else {
      long pending = Calendar.getInstance().getTimeInMillis() - TimeStartPending.getTimeInMillis();
      long timeSpent = TimeSpent * 1000;
      return timeSpent + pending;
    }
  }

  public long getTotalTimeSec() {
    return getTotalTimeInMillis() / 1000;
  }

  public String getTotalTime() {
    long s = getTotalTimeSec();
    long hours, minutes;
    // Example: 3725 s gives 62 minutes, which is 1 hour and 2 minutes, formatted as 01:02. Hours
    // are not capped at 24.
    minutes = s / 60;
    hours = minutes / 60;
    minutes = minutes % 60;
    String hs, ms;
    hs = hours < 10 ? "0" : "";
    ms = minutes < 10 ? "0" : "";
    return hs + hours + ":" + ms + minutes;
  }
}
