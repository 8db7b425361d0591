/*
 * Declares the application-facing operations of a form device control on top of BaseControl. These
 * cover the capability queries, the enable, real-time and power settings, form start, store, clear
 * and end, readback of point, raw, survey, button and keyed data, and screen text, font, keypad
 * and keyboard prompts. Form implements it by forwarding each call to a FormService14.
 */
package jpos;

import java.awt.Point;

import jpos.events.DataListener;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

/**
 * Data, direct I/O, error and status update listeners are registered here. There is no
 * output-complete listener.
 */
public interface FormControl14 extends BaseControl {
    public boolean getCapDisplay()
    throws JposException;

    public boolean getCapRealTimeData()
    throws JposException;

    public boolean getCapUserTerminated()
    throws JposException;

    public int getCapPowerReporting()
    throws JposException;

    public boolean getAutoDisable()
    throws JposException;

    public void setAutoDisable(boolean autoDisable)
    throws JposException;

    public int getDataCount()
    throws JposException;

    public boolean getDataEventEnabled()
    throws JposException;

    public void setDataEventEnabled(boolean eventEnabled)
    throws JposException;

    public int getMaximumX()
    throws JposException;

    public int getMaximumY()
    throws JposException;

    /**
     * Two overloads: one with no argument and one that takes an index, both returning Point
     * arrays. The index form leaves its meaning and range to the implementation.
     */
    public Point[] getPointArray()
    throws JposException;

    public Point[] getPointArray(int index)
    throws JposException;

    public byte[] getRawSigData()
    throws JposException;

    public byte[] getRawScriptData()
    throws JposException;

    public byte[] getRawData()
    throws JposException;

    public boolean getRealTimeDataEnabled()
    throws JposException;

    public void setRealTimeDataEnabled(boolean enabled)
    throws JposException;

    public int getPowerNotify()
    throws JposException;

    public void setPowerNotify(int notify)
    throws JposException;

    public int getPowerState()
    throws JposException;

    public int getRows()
    throws JposException;

    public int getCols()
    throws JposException;

    public void setKeypadPrompts(String promptL, String promptR )
    throws JposException;

    public void setKeyboardPrompt( String prompt )
    throws JposException;

    public void displayKeyboard()
    throws JposException;

    public void displayKeypad()
    throws JposException;

    public String getKeyedData()
    throws JposException;

    public void startForm(String name, boolean isStored)
    throws JposException;

    public void storeForm(String name)
    throws JposException;

    public void clearFormInput()
    throws JposException;

    public void endForm()
    throws JposException;

    public byte[] getSurveyData()
    throws JposException;

    public byte[] getButtonData()
    throws JposException;

    public void displayTextAt(int row, int col, String data)
    throws JposException;

    public void setFont( int font, int attr )
    throws JposException;

    /**
     * Listener methods declare no JposException, so they can be called whether or not the control
     * is open.
     */
    public void addDataListener(DataListener l);
    public void removeDataListener(DataListener l);

    public void addDirectIOListener(DirectIOListener l);
    public void removeDirectIOListener(DirectIOListener l);

    public void addErrorListener(ErrorListener l);
    public void removeErrorListener(ErrorListener l);

    public void addStatusUpdateListener(StatusUpdateListener l);
    public void removeStatusUpdateListener(StatusUpdateListener l);

}
