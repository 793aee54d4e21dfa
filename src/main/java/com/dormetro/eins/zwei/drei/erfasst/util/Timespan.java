/*
 * Pairs a begin and end Time and derives its length in minutes, overlap with other spans or a
 * single time, and an ordering by length. Spans whose end is before their begin are treated as
 * crossing midnight when measuring duration.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

public class Timespan implements Comparable<Timespan> {
    public Time Begin = null;
    public Time End = null;

    public Timespan() {
        Begin = new Time();
        End = new Time();
    }

    public Timespan(Time begin, Time end) {
        this.Begin = begin;
        this.End = end;
    }

    /**
     * Crossing midnight, 22:30–01:15 gives (24−22+1)·60 − 15 = 165; otherwise 10:00–12:30 gives
     * 150.
     */
    public int getDuration()
    {
      if(End.isBefore(Begin))
      {
        int Stunden = 24- Begin.getHour() + End.getHour();
        int Minuten = End.getMinutes() - Begin.getMinutes();
        return Stunden*60+Minuten;
      }
      else
      {
        int Stunden = End.getHour() - Begin.getHour();
        int Minuten = End.getMinutes() - Begin.getMinutes();
        return Stunden*60+Minuten;
      }
    }

    /**
     * Zero-length spans overlap only when strictly inside the other span; two zero-length spans
     * never do. Otherwise an endpoint inside the other span counts unless the spans merely touch,
     * so 08:00–10:00 and 10:00–12:00 do not intersect.
     */
    public boolean intersects(Timespan tspan)
    {
      // z.B. 10:00 - 10:00
      if(this.Begin.equals(this.End) && !tspan.Begin.equals(tspan.End))
      {
        if((tspan.Begin.compareTo(this.Begin)<0 && tspan.End.compareTo(this.Begin)>0))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      // z.B. 10:00 - 12:00
      else if (!this.Begin.equals(this.End) && tspan.Begin.equals(tspan.End))
      {
        if((this.Begin.compareTo(tspan.Begin)<0 && this.End.compareTo(tspan.Begin)>0))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      // z.B. 10:00 - 10:00 || 10:00 - 10:00
      else if(this.Begin.equals(this.End) && tspan.Begin.equals(tspan.End))
        return false;
      else if( (intersects(tspan.Begin) && !tspan.Begin.isEqual(End)) ||
          (intersects(tspan.End) && !tspan.End.isEqual(Begin)) ||
          (tspan.intersects(Begin) && !Begin.isEqual(tspan.End)) ||
          (tspan.intersects(End) && !End.isEqual(tspan.Begin))
        )
        return true;

      return false;
    }

    public boolean intersects(Time time)
    {
      // Both ends are inclusive.
      return this.Begin.compareTo(time)<=0 && this.End.compareTo(time)>=0;
    }

    @Override
    public int compareTo(Timespan another) {
        int dur1 = this.getDuration();
        int dur2 = another.getDuration();

        return dur1 == dur2 ? 0 : dur1 > dur2 ? 1 : -1;
    }

    public boolean isEqual(Timespan tspan)
    {
      return this.Begin.isEqual(tspan.Begin) && this.End.isEqual(tspan.End);
    }

    public String toString()
    {
      return String.format("%s-%s",this.Begin.toString(), this.End.toString());
    }

    protected Object clone() throws CloneNotSupportedException {
        // The copy shares the same Begin and End objects.
        return new Timespan(Begin, End);
    }
}
