/*
 * Rounds clock times to the capture interval from SystemSettings and writes them into time pickers
 * or button labels, and maps days of the week to a Monday-first index. Each prepare method reads
 * the interval, rounds the current or given time with prepareTimeDown or prepareTimeUp, and, for
 * pickers, switches to 24-hour view and attaches the one static CustomTimeChangedListener. That
 * listener is shared, so each prepare call resets its interval for every picker using it.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerUtil
{
  public static TimePickerUtil.CustomTimeChangedListener IntervalTimeChangedListener15 = new CustomTimeChangedListener(15);

  /**
   * A true flag rounds down and false rounds up; the minute set afterwards is already on the grid,
   * so the listener leaves it alone.
   */
  public static void prepareTimePicker(Activity context, int resourceId, boolean auftunden)
  {
    TimePicker timePicker = (TimePicker) context.findViewById(resourceId);
    SystemSettings cSet = new SystemSettings(context);
    int intervall = cSet.getErfassungsintervall();
    Date dateNow ;
    timePicker.setIs24HourView(true);
    timePicker.setOnTimeChangedListener(IntervalTimeChangedListener15);
    IntervalTimeChangedListener15.setInterval(intervall);
    if(auftunden)
    {
      dateNow  = prepareTimeDown(new Date(),intervall);
    }
    else
    {
      dateNow = prepareTimeUp(new Date(),intervall);
    }
    timePicker.setCurrentHour(dateNow.getHours());
    timePicker.setCurrentMinute(dateNow.getMinutes());
  }


  /**
   * Writes zero-padded HH:mm text, e.g. 9:05 rounded up with interval 15 gives "09:15"; no
   * listener is attached.
   */
  public static void prepareTimePickerButton(Activity context, int resourceId, boolean auftunden)
  {
    Button timePicker = (Button) context.findViewById(resourceId);
    SystemSettings cSet = new SystemSettings(context);
    int intervall = cSet.getErfassungsintervall();
    Date dateNow ;

    if(auftunden)
    {
      dateNow  = prepareTimeDown(new Date(),intervall);
    }
    else
    {
      dateNow = prepareTimeUp(new Date(),intervall);
    }

    timePicker.setText(String.format("%02d:%02d", dateNow.getHours(), dateNow.getMinutes()));
  }

  public static void prepareTimePicker(View context, int resourceId, boolean auftunden)
  {
    TimePicker timePicker = (TimePicker) context.findViewById(resourceId);
    int intervall = new SystemSettings(context.getContext()).getErfassungsintervall();

    // Falls back to the view itself when the lookup finds nothing and the view has the requested
    // id.
    if(timePicker == null && context.getId() == resourceId){
      timePicker = (TimePicker) context;
    }
    Date dateNow ;
    timePicker.setIs24HourView(true);
    timePicker.setOnTimeChangedListener(IntervalTimeChangedListener15);
    IntervalTimeChangedListener15.setInterval(new SystemSettings(context.getContext()).getErfassungsintervall());
    if(auftunden)
    {
      dateNow  = prepareTimeDown(new Date(),intervall);
    }
    else
    {
      dateNow = prepareTimeUp(new Date(),intervall);
    }
    timePicker.setCurrentHour(dateNow.getHours());
    timePicker.setCurrentMinute(dateNow.getMinutes());
  }

  /**
   * Rounds the given Date rather than now, and that Date is changed in place.
   */
  public static void prepareTimePicker(View context, int resourceId, Date time, boolean auftunden)
  {
    TimePicker timePicker = (TimePicker) context.findViewById(resourceId);
    timePicker.setIs24HourView(true);
    int intervall =  new SystemSettings(context.getContext()).getErfassungsintervall();
    timePicker.setOnTimeChangedListener(IntervalTimeChangedListener15);
    IntervalTimeChangedListener15.setInterval(new SystemSettings(context.getContext()).getErfassungsintervall());
    Date dateNow ;
    if(auftunden)
    {
      dateNow  = prepareTimeDown(time,intervall);
    }
    else
    {
      dateNow = prepareTimeUp(time,intervall);
    }
    timePicker.setCurrentHour(dateNow.getHours());
    timePicker.setCurrentMinute(dateNow.getMinutes());
  }

  /**
   * Mutates and returns the same Date: with interval 15, 10:37 gains 8 minutes to 10:45, while
   * 10:52 reaches 60, which becomes 11:00. A zero interval throws ArithmeticException.
   */
  public static Date prepareTimeUp(Date time, int intervall)
  {
    int minutes = time.getMinutes();;
    int stunden = time.getHours();
    int ueberschuss = minutes%intervall;
    if(ueberschuss !=0)
    {
        minutes += intervall-ueberschuss;
        if(minutes >= 60)
        {
          minutes = 0;
          stunden += 1;
        }
      time.setMinutes(minutes);
      time.setHours(stunden);
    }
    return time;
  }

  /**
   * With interval 15, 10:37 loses its remainder of 7 and becomes 10:30; the hour never changes.
   */
  public static Date prepareTimeDown(Date time, int intervall)
  {
    int minutes = time.getMinutes();;
    int stunden = time.getHours();
    int ueberschuss = minutes%intervall;
    if(ueberschuss !=0)
    {
      minutes -= ueberschuss;
      time.setMinutes(minutes);
      time.setHours(stunden);
    }
    return time;
  }

  /**
   * Installed during a correction so the picker's own change callback does nothing.
   */
  private static TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener()
  {
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
      // an empty method as null replacement for the onTimeChanged method.
    }
  };

  public static class CustomTimeChangedListener implements TimePicker.OnTimeChangedListener
  {
    public int mInterval = 15;

    public CustomTimeChangedListener(int interval)
    {
      mInterval = interval;
    }

    public void setInterval(final int interval)
    {
      mInterval = interval;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute)
    {
      // The listener is swapped out first so setCurrentMinute cannot re-enter this method; the
      // static shared listener is put back afterwards.
      if ((minute % mInterval) != 0)
      {
        view.setOnTimeChangedListener(mNullTimeChangedListener);
        try {
          int ueberschuss = minute % mInterval;
          // A remainder of 1, as after a one-minute step up from a multiple, jumps to the next
          // multiple; any other remainder rounds down. With interval 15, 16 becomes 30, 14 becomes
          // 0 and 59 becomes 45.
          int minuteFloor = ueberschuss == 1 ? minute + mInterval - ueberschuss : minute - ueberschuss;

          // 46 rounds up to 60, which wraps to 0 without touching the hour.
          minuteFloor = minuteFloor == 60 ? 0 : minuteFloor;
          view.setCurrentMinute(minuteFloor);
        }catch(Exception e){
          // Fehler beim Setzen der Minute werden ignoriert
        }
        view.setOnTimeChangedListener(IntervalTimeChangedListener15);
      }
    }
  }

  public static int getDayOfWeek(){
    return getDayOfWeek(Calendar.getInstance(Locale.GERMANY));
  }

  /**
   * Calendar counts Sunday 1 to Saturday 7, so Monday becomes 0, Saturday 5, and Sunday's -1
   * becomes 6.
   */
  public static int getDayOfWeek(Calendar date){
    int day = date.get(Calendar.DAY_OF_WEEK)-2;

    if(day < 0){
      day = 6;
    }

    return day;
  }

  public static int getDayOfWeek(Date vDate){
    // Date.getDay counts Sunday as 0, giving the same Monday-first result as the Calendar
    // overload.
    int Tag = vDate.getDay()-1;

    if(Tag < 0){
      Tag = 6;
    }

    return Tag;
  }
}
