/*
 * Holds a control's tag, position, extent and id, given directly or parsed from a "key:value]"
 * string through getField. Getters and setters expose the fields. lowerRight scales position plus
 * extent by 8 to give a corner point. Subclasses reuse the string constructor and getField to read
 * their own extra keys.
 */
package form.icf5992;

import java.awt.Point;

public class CMBaseControl
{
private int tag;
private int x;
private int y;
private int dx;
private int dy;
private int id;

public CMBaseControl(int tagValue, int newX, int newY, int newDx,
        int newDy, int newId)
    {
    tag = tagValue;
    x = newX;
    y = newY;
    dx = newDx;
    dy = newDy;
    id = newId;
    }

/**
 * Each of x, y, cx, cy and id defaults to 0 when its key is absent, while a present but
 * non-numeric value makes Integer.parseInt throw NumberFormatException.
 */
public CMBaseControl(int tagValue, String data)
    {

    String tmp;
    tag = tagValue;

    tmp = getField(data, "x");
    if (tmp != null)
        x = Integer.parseInt(tmp);
    else
        x = 0;

    tmp = getField(data, "y");
    if (tmp != null)
        y = Integer.parseInt(tmp);
    else
        y = 0;

    tmp = getField(data, "cx");
    if (tmp != null)
        dx = Integer.parseInt(tmp);
    else
        dx = 0;

    tmp = getField(data, "cy");
    if (tmp != null)
        dy = Integer.parseInt(tmp);
    else
        dy = 0;

    tmp = getField(data, "id");
    if (tmp != null)
        id = Integer.parseInt(tmp);
    else
        id = 0;

    }

/**
 * Returns the text between the first "key:" and the next "]", or null if either is missing; for
 * "[x:3][y:4]" and key "x", start is 1, end is 4 and the result is "3".
 */
public static String getField(String s, String key)
    {
    int start = s.indexOf(key + ":");

    if (start == -1)
        return null;

    int end = s.indexOf("]", start);

    if (end == -1)
        return null;

    return s.substring(start + key.length() + 1, end);
    }

public int getTag()
    {
    return tag;
    }

public int getX()
    {
    return x;
    }

public int getY()
    {
    return y;
    }

public int getDeltaX()
    {
    return dx;
    }

public int getDeltaY()
    {
    return dy;
    }


public void setX(int newX)
    {
    x = newX;
    }

public void setY(int newY)
    {
    y = newY;
    }

public void setDeltaX(int newDx)
    {
    dx = newDx;
    }

public void setDeltaY(int newDy)
    {
    dy = newDy;
    }

public void setId(int newId)
    {
    id = newId;
    }

public int getId( )
    {
    return (id);
    }

/**
 * Example: x=2, dx=3, y=1, dy=1 gives (40, 16).
 */
public Point lowerRight()
    {
    return (new Point(x * 8 + dx * 8, y * 8 + dy * 8));
    }
}
