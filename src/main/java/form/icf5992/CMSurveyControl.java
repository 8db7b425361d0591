/*
 * Extends the base control with a group number and a filled flag, read from the same key:value
 * string after the base fields.
 */
package form.icf5992;

public class CMSurveyControl extends CMBaseControl
{
private int group;
private boolean filled;

public static final int CB_8 = 1;
public static final int CB_16 = 2;
public static final int CB_24 = 3;
public static final int CB_32 = 4;

public CMSurveyControl(int tag, int newId, int newGroup, boolean newFilled,
        int x, int y, int cx, int cy)
    {
    super(tag, x, y, cx, cy, newId);
    group = newGroup;
    filled = newFilled;
    }

/**
 * A missing group key gives group 1, not 0; filled is true only for the exact values "true" or
 * "1", so "TRUE" or "yes" read as false.
 */
public CMSurveyControl(int tag, String data)
    {
    super(tag, data);
    String tmp = getField(data, "group");

    if (tmp != null)
        group = Integer.parseInt(tmp);
    else
        group = 1;

    tmp = CMBaseControl.getField(data, "filled");

    if (tmp != null && (tmp.equals("true") || tmp.equals("1")))
        filled = true;
    else
        filled = false;
    }

public int getGroup()
    {
    return group;
    }

public boolean isFilled()
    {
    return filled;
    }

public void setGroup(int newGroup)
    {
    group = newGroup;
    }

public void setFilled(boolean newFilled)
    {
    filled = newFilled;
    }
}
