/*
 * Holds an activity component, a long time and a float weight as an immutable value. equals and
 * hashCode both compare all three fields, so two instances built from the same triple compare
 * equal and hash alike. The String constructor only parses the name and delegates to the
 * ComponentName one. toString is meant for reading only.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight
{

    @Override
    public final boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        ActivityTimeWeight activitytimeweight = (ActivityTimeWeight)obj;
        if(activity == null) {
            if(activitytimeweight.activity != null)
                return false;
        } else
        if(!activity.equals(activitytimeweight.activity))
            return false;
        if(time != activitytimeweight.time)
            return false;
        // Comparing the raw bits makes NaN equal to NaN and 0.0f unequal to -0.0f, which matches
        // how hashCode mixes in the same bits.
        return Float.floatToIntBits(weight) == Float.floatToIntBits(activitytimeweight.weight);
    }

    @Override
    public final int hashCode() {
        int byte0;
        if(activity == null)
            byte0 = 0;
        else
            byte0 = activity.hashCode();
        // The long time is folded into an int by XOR of its high and low halves. Example: null
        // activity, time 0, weight 0.0f gives 31 * (31 * 31 + 0) + 0 = 29791.
        return 31 * (31 * (byte0 + 31) + (int)(time ^ time >>> 32)) + Float.floatToIntBits(weight);
    }

    public ActivityTimeWeight(String flattenedActivity, long time, float weight) {
        // unflattenFromString returns null for a string without a '/' separator, so activity may
        // be null; equals and hashCode handle that case.
        this(ComponentName.unflattenFromString(flattenedActivity), time, weight);
    }

    public ActivityTimeWeight(ComponentName component, long time, float weight) {
        activity = component;
        this.time = time;
        this.weight = weight;
    }

    @Override
    public final String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        String s = "[";
        stringbuilder.append(s);
        String s1 = "; activity:";
        stringbuilder.append(s1).append(activity);
        String s2 = "; time:";
        stringbuilder.append(s2).append(time);
        String s3 = "; weight:";
        // BigDecimal of a float shows its exact binary value, so 0.1f prints as
        // 0.100000001490116119384765625.
        BigDecimal bigdecimal = new BigDecimal(weight);
        stringbuilder.append(s3).append(bigdecimal);
        String s4 = "]";
        stringbuilder.append(s4);
        return stringbuilder.toString();
    }

    public final ComponentName activity;
    public final long time;
    public final float weight;
}
