/*
 * Wraps a form device service found at run time behind the control interface FormControl14, so
 * applications call one fixed API while the loader supplies the implementation. open finds and
 * connects a service through JposServiceLoader, casts it to FormService14, reads its version and
 * opens it with a FormCallbacks object. Nearly every other method forwards to that service. When
 * the control is not open, the resulting NullPointerException is reported as a JposException with
 * JPOS_E_CLOSED. Events raised by the service come back through FormCallbacks, which hands them to
 * the listener vectors that the add and remove methods maintain.
 */
package jpos;

import java.awt.Point;

import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.FormService14;

/**
 * Implements JposConst so that the error and state codes such as JPOS_E_CLOSED, JPOS_E_NOSERVICE
 * and JPOS_S_CLOSED can be used unqualified.
 */
public class Form implements FormControl14, JposConst {

    //Instance variables
    protected JposServiceConnection jposServiceConnection = null;
    /**
     * Read from the service during open, after the cast and before the service's own open is
     * called.
     */
    protected int serviceVersion;
    /**
     * Doubles as the open flag: null means closed, and open refuses to run while it is set.
     * Forwarding methods rely on a null value throwing NullPointerException, which they turn into
     * JPOS_E_CLOSED.
     */
    protected FormService14 service14 = null;

    //Instance variables to keep track of listeners
    protected java.util.Vector dataListeners = new java.util.Vector();
    protected java.util.Vector directIOListeners = new java.util.Vector();
    protected java.util.Vector errorListeners = new java.util.Vector();
    protected java.util.Vector statusUpdateListeners = new java.util.Vector();

    //Constants for DeviceControlDescription - JavaPOS values
    protected static final int deviceControlVersion = 1004000;
    protected static final String deviceControlDescription =
        "Acme Devices JavaPOS Form Control";
    protected static final int deviceVersion14 = 1004000;

    /**
     * Same pattern as most methods below: a JposException from the service passes through
     * unchanged, and any other exception becomes JPOS_E_CLOSED with the original as cause. For
     * example, calling this before open hits a null service14, raises NullPointerException and
     * reports "Control not opened".
     */
    public boolean getCapDisplay() throws JposException  {
        try  {
            return service14.getCapDisplay();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public boolean getCapRealTimeData() throws JposException  {
        try  {
            return service14.getCapRealTimeData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public boolean getCapUserTerminated() throws JposException  {
        try  {
            return service14.getCapUserTerminated();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getCapPowerReporting() throws JposException  {
        try  {
            return service14.getCapPowerReporting();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public String getCheckHealthText() throws JposException  {
        try  {
            return service14.getCheckHealthText();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public boolean getClaimed() throws JposException  {
        try  {
            return service14.getClaimed();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Needs no service and cannot throw, unlike the service-backed description getters.
     */
    public String getDeviceControlDescription() {
        return deviceControlDescription;
    }

    public int getDeviceControlVersion() {
        return deviceControlVersion;
    }

    public boolean getDeviceEnabled() throws JposException  {
        try  {
            return service14.getDeviceEnabled();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Enabling goes straight to the service. Any check that the device is claimed or open beyond
     * the null reference is the service's job.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException  {
        try  {
           service14.setDeviceEnabled(deviceEnabled);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public String getDeviceServiceDescription() throws JposException  {
        try  {
            return service14.getDeviceServiceDescription();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * The timeout is passed through unchanged; its meaning and its limits are set by the service.
     */
    public void claim(int timeout) throws JposException  {
        try  {
            service14.claim(timeout);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Synchronized with open, so the two cannot run at once on the same control. The service is
     * closed before the connection is dropped.
     */
    public synchronized void close() throws JposException  {
        try  {
            // If the service's close throws, the method leaves here before the disconnect step and
            // service14 stays set.
            service14.close();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Service not open", ex);
        }

        try  {
            // The service closed without error, so only the loader connection remains to be
            // released. Failure here is reported as JPOS_E_NOSERVICE rather than as closed.
            jposServiceConnection.disconnect();
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_NOSERVICE, "Unable to free service connection", ex);
        }
        finally  {
            // Runs whether or not disconnect fails, so once the service itself has closed, the
            // control always counts as closed and can be opened again.
            service14 = null;
        }
    }

    public void checkHealth(int level) throws JposException  {
        try  {
            service14.checkHealth(level);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * The data array and the object go to the service as they are. The service may write results
     * into them for the caller to read after the call returns.
     */
    public void directIO(int command, int[] data, Object object)
        throws JposException  {
        try  {
            service14.directIO(command, data, object);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Runs in a fixed order: find and connect, get the service, read its version, then open it
     * with callbacks. Each failing step releases what earlier steps acquired before throwing, so a
     * failed open leaves service14 null.
     */
    public synchronized void open(String logicalDeviceName) throws JposException  {
        // A second open without close is rejected, which keeps an existing connection from being
        // overwritten and lost.
        if (service14 != null)  {
            throw new JposException(JPOS_E_ILLEGAL, "Device control already open");
        }

        try    {
            // Lookup and connect share one handler. A missing logical name and a refused
            // connection both end as JPOS_E_NOSERVICE, with service14 still null.
            jposServiceConnection = JposServiceLoader.findService(logicalDeviceName);
            jposServiceConnection.connect();
        }
        catch (Exception e)    {
            throw new JposException(JPOS_E_NOSERVICE, "Could not connect to service", e);
        }

        try    {
            // A service object that does not implement FormService14 fails this cast with
            // ClassCastException. That lands in the catch below and the connection is released.
            service14 = (FormService14)jposServiceConnection.getService();
        }
        catch (Exception e)    {
            freeServiceConnection();
            throw new JposException(JPOS_E_NOSERVICE, "Could not get service instance", e);
        }

        try    {
            // A service that fails here has been reached but not yet opened, so only the
            // connection is freed and no close is sent.
            serviceVersion = service14.getDeviceServiceVersion();
        }
        catch (Exception e)    {
            freeServiceConnection();
            throw new JposException(JPOS_E_NOSERVICE, "Could not get service version information", e);
        }

        // A new callbacks instance per open. Through it the service reaches the listener vectors
        // of this control, and getEventSource names this Form as the event source.
        FormCallbacks callbacks = new FormCallbacks();
        try    {
            service14.open(logicalDeviceName, callbacks);
        }
        catch (JposException je)    {
            // The service's close is attempted best-effort and its errors are ignored, so the
            // caller sees the JposException from open rather than one from cleanup.
            try  {
                service14.close();
            }
            catch (Exception ex)  {
            }
            freeServiceConnection();
            throw je;
        }
    }

    /**
     * Clears service14 before disconnecting, so the control reads as closed even if disconnect
     * throws. Errors from disconnect are swallowed because callers are already throwing a more
     * relevant exception.
     */
    private void freeServiceConnection()  {
        service14 = null;
        try  {
            jposServiceConnection.disconnect();
        }
        catch (Exception ex)  {
        }
    }

    /**
     * Gives up a claim made by claim. Whether releasing an unclaimed device is an error is left to
     * the service.
     */
    public void release() throws JposException  {
        try  {
            service14.release();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * The form name and the isStored flag are passed through unchanged.
     */
    public void startForm(String formName, boolean isStored)
    throws JposException  {
        try  {
            service14.startForm(formName, isStored);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void storeForm(String formName)
    throws JposException  {
        try  {
            service14.storeForm(formName);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void clearFormInput()
    throws JposException  {
        try  {
            service14.clearFormInput();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void endForm()
    throws JposException  {
        try  {
            service14.endForm();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Returns whatever array the service returns, with no copy made or checked here.
     */
    public byte[] getSurveyData()
    throws JposException  {
        try  {
            return service14.getSurveyData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public byte[] getButtonData()
    throws JposException  {
        try  {
            return service14.getButtonData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void displayTextAt(int row, int col, String text)
    throws JposException  {
        try  {
            service14.displayTextAt(row, col, text);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Asks the service on every call rather than returning the serviceVersion value recorded
     * during open.
     */
    public int getDeviceServiceVersion() throws JposException  {
        try  {
            return service14.getDeviceServiceVersion();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public boolean getFreezeEvents() throws JposException  {
        try  {
            return service14.getFreezeEvents();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException  {
        try  {
            service14.setFreezeEvents(freezeEvents);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public String getPhysicalDeviceDescription() throws JposException  {
        try  {
            return service14.getPhysicalDeviceDescription();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public String getPhysicalDeviceName() throws JposException  {
        try  {
            return service14.getPhysicalDeviceName();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * The one device query that never throws. Before open or after close, the null service14
     * causes an exception that is caught, and the method reports JPOS_S_CLOSED.
     */
    public int getState() {
        try  {
            return service14.getState();
        }
        catch (Exception ex)  {
        }

        return JPOS_S_CLOSED;
    }

    public boolean getAutoDisable()throws JposException  {
        try  {
            return service14.getAutoDisable();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void setAutoDisable(boolean autoDisable) throws JposException  {
        try  {
            service14.setAutoDisable(autoDisable);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getDataCount() throws JposException  {
        try  {
            return service14.getDataCount();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public boolean getDataEventEnabled() throws JposException  {
        try  {
            return service14.getDataEventEnabled();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException  {
        try  {
            service14.setDataEventEnabled(dataEventEnabled);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getMaximumX()
    throws JposException  {
        try  {
            return service14.getMaximumX();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getMaximumY()
    throws JposException  {
        try  {
            return service14.getMaximumY();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public Point[] getPointArray()
    throws JposException  {
        try  {
            return service14.getPointArray();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * The index is passed through unchanged; any range check belongs to the service.
     */
    public Point[] getPointArray(int index)
    throws JposException  {
        try  {
            return service14.getPointArray(index);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public byte[] getRawData()
    throws JposException  {
        try  {
            return service14.getRawData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public byte[] getRawSigData()
    throws JposException  {
        try  {
            return service14.getRawSigData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public byte[] getRawScriptData()
    throws JposException  {
        try  {
            return service14.getRawScriptData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public boolean getRealTimeDataEnabled() throws JposException  {
        try  {
            return service14.getRealTimeDataEnabled();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Forwards the flag to the service. How real-time data reaches listeners, if at all, depends
     * on the service's use of the data event callbacks.
     */
    public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException  {
        try  {
            service14.setRealTimeDataEnabled(realTimeDataEnabled);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getPowerNotify() throws JposException  {
        try  {
            return service14.getPowerNotify();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void setPowerNotify(int powerNotify) throws JposException  {
        try  {
            service14.setPowerNotify(powerNotify);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getPowerState() throws JposException  {
        try  {
            return service14.getPowerState();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getRows() throws JposException  {
        try  {
            return service14.getRows();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public int getCols() throws JposException  {
        try  {
            return service14.getCols();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * The left and right prompt strings are forwarded as a pair in this order.
     */
    public void setKeypadPrompts(String promptL, String promptR )
    throws JposException  {
        try  {
            service14.setKeypadPrompts(promptL, promptR);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void setKeyboardPrompt( String prompt )
    throws JposException  {
        try  {
            service14.setKeyboardPrompt(prompt);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void displayKeyboard()
    throws JposException  {
        try  {
            service14.displayKeyboard();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public void displayKeypad()
    throws JposException  {
        try  {
            service14.displayKeypad();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    public String getKeyedData() throws JposException  {
        try  {
            return service14.getKeyedData();
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Both values reach the service unchanged. FormControlConstant defines FORM_FONT_* values for
     * font and FORM_ATTR_* values for attributes.
     */
    public void setFont( int font, int attributes )
    throws JposException  {
        try  {
            service14.setFont(font, attributes);
        }
        catch (JposException je)  {
            throw je;
        }
        catch (Exception ex)  {
            throw new JposException(JPOS_E_CLOSED, "Control not opened", ex);
        }
    }

    /**
     * Vector allows duplicates, so a listener added twice is called twice per event, and one
     * removeDataListener call removes only its first entry.
     */
    public void addDataListener(DataListener l) {
        synchronized (dataListeners)  {
            dataListeners.addElement(l);
        }
    }

    /**
     * Removing a listener that was never added leaves the vector unchanged and raises no error.
     */
    public void removeDataListener(DataListener l) {
        synchronized (dataListeners)  {
            dataListeners.removeElement(l);
        }
    }

    public void addDirectIOListener(DirectIOListener l) {
        synchronized (directIOListeners)  {
            directIOListeners.addElement(l);
        }
    }

    public void removeDirectIOListener(DirectIOListener l) {
        synchronized (directIOListeners)  {
            directIOListeners.removeElement(l);
        }
    }

    public void addErrorListener(ErrorListener l) {
        synchronized (errorListeners)  {
            errorListeners.addElement(l);
        }
    }

    public void removeErrorListener(ErrorListener l) {
        synchronized (errorListeners)  {
            errorListeners.removeElement(l);
        }
    }

    /**
     * Status updates from the service, such as power state reports governed by setPowerNotify,
     * reach listeners added here.
     */
    public void addStatusUpdateListener(StatusUpdateListener l) {
        synchronized (statusUpdateListeners)  {
            statusUpdateListeners.addElement(l);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener l) {
        synchronized (statusUpdateListeners)  {
            statusUpdateListeners.removeElement(l);
        }
    }

    //This class encapsulates the callbacks
    protected class FormCallbacks implements EventCallbacks {

        /**
         * Returns the enclosing Form, so events name the control the application holds rather than
         * this inner helper.
         */
        public jpos.BaseControl getEventSource() {
            return Form.this;
        }

        /**
         * Holds the vector's lock for the whole dispatch, so listeners run one after another on
         * the service's calling thread, in the order they were added. Add and remove calls from
         * other threads wait until dispatch ends. A listener that throws stops delivery to the
         * later listeners and passes the exception back to the service.
         */
        public void fireDataEvent(DataEvent e) {
            synchronized (dataListeners)  {
                for (int x = 0; x < dataListeners.size(); x++)  {
                    DataListener l = (DataListener) dataListeners.elementAt(x);
                    l.dataOccurred(e);
                }
            }
        }

        /**
         * Same dispatch rules as fireDataEvent, applied to the direct I/O listeners.
         */
        public void fireDirectIOEvent(DirectIOEvent e) {
            synchronized (directIOListeners)  {
                for (int x = 0; x < directIOListeners.size(); x++)  {
                    DirectIOListener l = (DirectIOListener)
                        directIOListeners.elementAt(x);
                    l.directIOOccurred(e);
                }
            }
        }

        /**
         * Same dispatch rules as fireDataEvent, applied to the error listeners.
         */
        public void fireErrorEvent(ErrorEvent e) {
            synchronized (errorListeners)  {
                for (int x = 0; x < errorListeners.size(); x++)  {
                    ErrorListener l = (ErrorListener) errorListeners.elementAt(x);
                    l.errorOccurred(e);
                }
            }
        }

        /**
         * The control keeps no output-complete listeners, so these events are accepted and
         * dropped.
         */
        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
        }

        /**
         * Same dispatch rules as fireDataEvent, applied to the status update listeners.
         */
        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized (statusUpdateListeners)  {
                for (int x = 0; x < statusUpdateListeners.size(); x++) {
                    StatusUpdateListener l = (StatusUpdateListener)
                        statusUpdateListeners.elementAt(x);
                    l.statusUpdateOccurred(e);
                }
            }
        }

    }

}
