/*
 * Adds no state to the base control; the constructor's type argument is stored as the base id.
 */
package form.icf5992;

public class CMControlBoxControl extends CMBaseControl
{

public static final int CB_COMPLETE = 1;
public static final int CB_CLEAR = 2;

public CMControlBoxControl(int tag, int x, int y, int cx, int cy, int type)
    {
    super(tag, x, y, cx, cy, type);
    }

public CMControlBoxControl(int tag, String data)
    {
    super(tag, data);
    }
}
