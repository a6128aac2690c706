/*
 * One step of a schedule, holding a start time, a shot count and interval, exposure values and
 * bracketing settings. toString renders it as a localized one-line summary using string resources.
 */
package com.mellaro.shared.dslr.core;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class DSLRIntervalometerItem {
    public DSLRIntervalometerItem(){}
    public DSLRIntervalometerItem(byte[] buffer, int offset){

    }
    public boolean done;
    public ShotTime time = new ShotTime();
    public int iso;
    public int aperture;
    public int shutterSpeed;
    public int interval;
    public int shots;
    public int count;
    public int colorTemprature;
    public int ev;
    public int captureTimes;

    public int bulbInterval;
    public boolean customExposure;
    public byte bracketType;
    public byte bracketCount;
    public byte bracketStep;
    public int whiteBalance;




    public byte[] toBytes(){
        return null;
    }
    @Override
    public String toString(){
        // interval is treated as seconds: 90 splits into m=1, s=30 and prints 1'30", 120 prints
        // 2', and 45 prints 45".
        int totalInterval = interval;
        int m,s;
        m = totalInterval/60;
        s = totalInterval % 60;

        String shotsString = "";
        // Zero shots uses the max_shots resource. A count of 1 gives "1 photo", a larger count
        // gives e.g. "5 photos", and a negative count falls to the singular branch.
        if (shots==0) shotsString = UiUtils.getString(R.string.max_shots);
        else if (shots>1) shotsString = String.format("%d photos", shots);
        else shotsString = String.format("%d photo", shots);

        // Start time as zero-padded HH:MM:SS, e.g. hour 7, minute 5, second 0 gives 07:05:00.
        String dateString = String.format("%02d:%02d:%02d", time.hour, time.minute, time.second);

        String intervalString = "";
        if (m>0){
            if (s>0) intervalString = String.format("%d'%d\"", m ,s);
            else intervalString = String.format("%d'", m);
        }
        else intervalString = String.format("%d\"", s);

        // Three tests pick one of eight resources: bulbInterval>0 chooses bulb wording, an empty
        // time drops the date, and interval>0 adds the interval. Arguments go in date, shots,
        // interval order, which the resource placeholders must follow.
        if (bulbInterval>0){
            if (time.isEmpty()){
                if (interval>0) return String.format(UiUtils.getString(R.string.bulb_shoot_n_in_every), shotsString, intervalString);
                return String.format(UiUtils.getString(R.string.bulb_shoot_n), shotsString);
            }
            else {
                if (interval>0) return String.format(UiUtils.getString(R.string.interval_bulb_shoot_n_in_every), dateString, shotsString, intervalString);
                return String.format(UiUtils.getString(R.string.interval_bulb_shoot_n), dateString, shotsString);
            }

        }else {
            if (time.isEmpty()){
                if (interval>0) return String.format(UiUtils.getString(R.string.shoot_n_in_every), shotsString, intervalString);
                return String.format(UiUtils.getString(R.string.shoot_n), shotsString);
            }
            else {
                if (interval>0) return String.format(UiUtils.getString(R.string.interval_shoot_n_in_every), dateString, shotsString, intervalString);
                return String.format(UiUtils.getString(R.string.interval_shoot_n), dateString, shotsString);
            }
        }


    }
}
