/*
 * Declares the contract a form-capture device service implements on top of BaseService: capability
 * and power queries, data and event switches, retrieval of captured points and raw byte data,
 * keypad and keyboard prompting, text and font output, and a form sequence of start, store, clear
 * and end. Every method can throw JposException, so callers receive device failures through that
 * one checked type.
 */
package jpos.services;

import java.awt.Point;

import jpos.JposException;

public interface FormService14 extends BaseService {

	public abstract boolean getCapDisplay() throws JposException;

	public abstract boolean getCapRealTimeData() throws JposException;

	public abstract boolean getCapUserTerminated() throws JposException;

	public abstract int getCapPowerReporting() throws JposException;

	public abstract int getPowerNotify() throws JposException;

	public abstract void setPowerNotify(int value) throws JposException;

	public abstract int getPowerState() throws JposException;

	public abstract boolean getAutoDisable() throws JposException;

	public abstract void setAutoDisable(boolean autodisable)
			throws JposException;

	public abstract int getDataCount() throws JposException;

	public abstract boolean getDataEventEnabled() throws JposException;

	public abstract void setDataEventEnabled(boolean dataeventenabled)
			throws JposException;

	public abstract int getMaximumX() throws JposException;

	public abstract int getMaximumY() throws JposException;

	/**
	 * Two getPointArray overloads exist, one with no argument and one taking iUserIndex; they
	 * resolve by arity, so an implementation must supply both.
	 */
	public abstract Point[] getPointArray() throws JposException;

	/**
	 * Raw data comes back as byte arrays through three separate methods, getRawData, getRawSigData
	 * and getRawScriptData.
	 */
	public abstract byte[] getRawData() throws JposException;

	public abstract Point[] getPointArray(int iUserIndex) throws JposException;

	public abstract byte[] getRawSigData() throws JposException;

	public abstract byte[] getRawScriptData() throws JposException;

	public abstract boolean getRealTimeDataEnabled() throws JposException;

	public abstract void setRealTimeDataEnabled(boolean realtimedataenabled)
			throws JposException;

	public abstract int getRows() throws JposException;

	public abstract int getCols() throws JposException;

	/**
	 * Keypad prompting takes two strings, promptL and promptR, while keyboard prompting takes one;
	 * displayKeyboard and displayKeypad are declared apart from these setters.
	 */
	public abstract void setKeypadPrompts(String promptL, String promptR)
			throws JposException;

	public abstract void setKeyboardPrompt(String prompt)
			throws JposException;

	public abstract void displayKeyboard() throws JposException;

	public abstract void displayKeypad() throws JposException;

	public abstract String getKeyedData() throws JposException;

	public abstract void setFont(int font, int attr) throws JposException;

	public abstract void startForm(String formName, boolean isStored)
			throws JposException;

	public abstract void storeForm(String formName) throws JposException;

	public abstract void clearFormInput() throws JposException;

	public abstract void endForm() throws JposException;

	public abstract byte[] getSurveyData() throws JposException;

	public abstract byte[] getButtonData() throws JposException;

	public abstract void displayTextAt(int row, int col, String data)
			throws JposException;

}
