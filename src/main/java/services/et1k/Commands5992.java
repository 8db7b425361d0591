/*
 * Byte codes for talking to the device: request function codes, reply status codes, payloads for
 * enabling controls, and option values for stripe-read errors, signature types, fonts, the
 * auxiliary serial port and error replies. Implementing classes get them as constants. Several
 * names share one value, so a comparison against one of them also matches the other.
 */
package services.et1k;

public interface Commands5992 {
    byte FX_GET_COMPRESSED_SIG = (byte) 0x02;
    byte FX_SEND_NEXT_DATA_BLOCK = (byte) 0x05;
    byte FX_RESEND_LAST_DATA_BLOCK = (byte) 0x06;
    byte FX_RESET = (byte) 0x09;
    byte FX_ABORT = (byte) 0x0a;
    byte FX_CONFIGURE = (byte) 0x0b;
    byte FX_CARRIAGE_RETURN = (byte) 0x0d;
    byte FX_ENABLE_FORM = (byte) 0x11;
    byte FX_GET_CONTROLBOX_DATA = (byte) 0x12;
    byte FX_GET_SURVEYBOX_DATA = (byte) 0x13;
    byte FX_GET_SCRIPTBOX_DATA = (byte) 0x14;
    byte FX_DISPLAY_NUM_KEYBOARD = (byte) 0x15;
    byte FX_GET_KEYPAD_DATA = (byte) 0x16;
    byte FX_DISPLAY_ALPHA_KEYBOARD = (byte) 0x17;
    byte FX_DISPLAY_STORED_FORM = (byte) 0x21;
    byte FX_CLEAR_SCREEN = (byte) 0x31;
    byte FX_DISPLAY_TEXT = (byte) 0x32;
    byte FX_SET_FONT_ATTRIBUTES = (byte) 0x33;
    byte FX_DISPLAY_TEXT_AT = (byte) 0x34;
    byte FX_DISPLAY_TEXT_STRING = (byte) 0x1A;
    byte FX_ENABLE_MSR = (byte) 0x41;
    byte FX_POLL_MSR_DATA = (byte) 0x42;
    byte FX_SEND_ADVERTISEMENT = (byte) 0x51;
    byte FX_4430_EMULATION = (byte) 0x61;
    byte FX_DUKPT_PIN_INPUT = (byte) 0x62; // set pin input type
    byte FX_GET_PIN_DATA = (byte) 0x63; // get pin data
    byte FX_COMM_TEST = (byte) 0x71;
    /**
     * Status codes use the same byte space as the commands; FX_SUCCESS and FX_NULL are both 0x00.
     */
    byte FX_SUCCESS = (byte) 0x00;
    byte FX_MORE_DATA_READY = (byte) 0x80;
    byte FX_CONTROL_NOT_DISPLAYED = (byte) 0xFA;
    byte FX_NO_DATA_READY = (byte) 0xF0;
    byte FX_KEYPAD_CANCELED = (byte) 0xED;
    /**
     * FX_STX equals FX_SEND_NEXT_DATA_BLOCK, FX_CLEAR_DISPLAY equals FX_CLEAR_SCREEN, and
     * FX_SET_SCROLL_TEXT equals FX_DISPLAY_NUM_KEYBOARD.
     */
    byte FX_STX = (byte) 0x05;
    byte FX_NULL = (byte) 0x00;
    byte FX_CLEAR_DISPLAY = (byte) 0x31;
    byte FX_SET_SCROLL_TEXT = (byte) 0x15;

    // data for enabling controls
    byte[] DATA_FX_ENABLE_1_2 = {(byte) 0x04, (byte) 0x01};
    /**
     * Each pair is a selector byte followed by 0x01. The selector is not a bit mask: controls 1
     * and 2 together use 0x04 rather than 0x03, which already means control 3 alone.
     */
    byte[] DATA_FX_ENABLE_1 = {(byte) 0x01, (byte) 0x01};
    byte[] DATA_FX_ENABLE_2 = {(byte) 0x02, (byte) 0x01};
    byte[] DATA_FX_ENABLE_2_3 = {(byte) 0x05, (byte) 0x01};
    byte[] DATA_FX_ENABLE_3 = {(byte) 0x03, (byte) 0x01};
    byte[] DATA_FX_ENABLE_1_3 = {(byte) 0x06, (byte) 0x01};
    byte[] DATA_FX_ENABLE_1_2_3 = {(byte) 0x07, (byte) 0x01};

    // msr error types
    byte MSR_ERR_NO_START = (byte) 0x01;
    /**
     * MSR_ERR_OVERFLOW and MSR_ERR_NO_TRACK share 0x05, so they cannot both be case labels of one
     * switch.
     */
    byte MSR_ERR_NO_END = (byte) 0x03;
    byte MSR_ERR_BAD_PARITY = (byte) 0x02;
    byte MSR_ERR_BAD_LRC = (byte) 0x04;
    byte MSR_ERR_OVERFLOW = (byte) 0x05;
    byte MSR_ERR_NO_TRACK = (byte) 0x05;
    byte MSR_ERR_NOT_CONFIG = (byte) 0x06;

    // signature types
    byte FX_CHARGE_RECEIPT = (byte) 0x01;
    byte FX_SURVEY = (byte) 0x02;
    byte FX_FORM = (byte) 0x03;
    byte FX_STORE_IN_FLASH = (byte) 0x04;
    byte FX_SET_PARMS = (byte) 0x0b;
    byte FX_SET_SIG_TYPE = (byte) 0x05;

    // font attributes
    int CMFONT_PLAIN = 0x00;
    /**
     * Style and size values overlap: CMFONT_PLAIN and CMFONT_8X8 are both 0, and CMFONT_ITALIC and
     * CMFONT_16X16 are both 1, so a value alone does not show which group it came from.
     */
    int CMFONT_REVERSE = 0x04;
    int CMFONT_ITALIC = 0x01;
    int CMFONT_UNDERLINE = 0x02;
    int CMFONT_8X8 = 0x00;
    int CMFONT_16X16 = 0x01;
    int CMFONT_8X16 = 0x02;
    /**
     * Sums to 0x06 (0 + 4 + 2), the reverse and underline bits.
     */
    int CMFONT_8X8_BOLD = 0x00 + CMFONT_REVERSE + CMFONT_UNDERLINE;

    // auxiliary
    int AUX_FUNCTION = 0xff;
    /**
     * One-element int arrays, unlike the byte constants around them.
     */
    int[] AUX_ENABLE = {0x02};
    int[] AUX_DISABLE = {0x03};
    int[] AUX_SEND = {0x04};
    int[] AUX_RECEIVE = {0x05};

    // auxiliary port
    byte AUX_PORT_1 = (byte) 0x01;
    byte AUX_PORT_2 = (byte) 0x02;
    byte AUX_PORT_3 = (byte) 0x03;
    byte AUX_PORT_4 = (byte) 0x04;

    // baud rates
    byte AUX_BAUD_1200 = (byte) 0x01;
    byte AUX_BAUD_2400 = (byte) 0x02;
    byte AUX_BAUD_4800 = (byte) 0x03;
    byte AUX_BAUD_9600 = (byte) 0x04;
    byte AUX_BAUD_19200 = (byte) 0x05;

    // parity
    byte AUX_PARITY_NONE = (byte) 0x00;
    byte AUX_PARITY_EVEN = (byte) 0x01;
    byte AUX_PARITY_ODD = (byte) 0x02;

    // data bits
    byte AUX_DATABITS_7 = (byte) 0x07;
    byte AUX_DATABITS_8 = (byte) 0x08;
    byte AUX_DATABITS_9 = (byte) 0x09;

    // stop bits
    byte AUX_STOPBITS_1 = (byte) 0x01;
    byte AUX_STOPBITS_2 = (byte) 0x02;

    // error codes
    byte FX_OPERATION_FAILURE = (byte) 0xF8;
    /**
     * Shares 0xFA with FX_CONTROL_NOT_DISPLAYED.
     */
    byte FX_INVALID_PORT_STATE = (byte) 0xFA;
    byte FX_INVALID_PARM = (byte) 0xEC;
    byte FX_BUFFER_OVERFLOW = (byte) 0xFB;

    // special keys
    byte CHAR_FS = (byte) 0x1c;
    char CHAR_CR = 0x0d;
    char CHAR_NL = 0x0a;
    /**
     * CHAR_NL and CHAR_LINE are both 0x0a; CHAR_CR has the value of FX_CARRIAGE_RETURN but is a
     * char.
     */
    char CHAR_LINE = 0x0a;

    // fonts may be selected together
    byte FONT_DEFAULT = (byte) 0x00;
    /**
     * Values combine by addition. The low nibble picks size or bold: 0x01 double high double wide,
     * 0x02 double high single wide, 0x06 bold. The high nibble adds italics 0x10, underline 0x20
     * and reverse video 0x40. For example, reverse video with underline, italics and bold is 0x40
     * + 0x20 + 0x10 + 0x06 = 0x76.
     */
    byte FONT_DEFAULT_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x01;
    byte FONT_DEFAULT_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x02;
    byte FONT_DEFAULT_BOLD = (byte) 0x06;
    byte FONT_ITALICS = (byte) 0x10;
    byte FONT_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x11;
    byte FONT_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x12;
    byte FONT_ITALICS_BOLD = (byte) 0x16;
    byte FONT_UNDERLINE = (byte) 0x20;
    byte FONT_UNDERLINE_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x21;
    byte FONT_UNDERLINE_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x22;
    byte FONT_UNDERLINE_BOLD = (byte) 0x26;
    byte FONT_UNDERLINE_ITALICS = (byte) 0x30;
    byte FONT_UNDERLINE_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x31;
    byte FONT_UNDERLINE_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x32;
    byte FONT_UNDERLINE_ITALICS_BOLD = (byte) 0x36;
    byte FONT_REVERSE_VIDEO = (byte) 0x40;
    byte FONT_REVERSE_VIDEO_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x41;
    byte FONT_REVERSE_VIDEO_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x42;
    byte FONT_REVERSE_VIDEO_BOLD = (byte) 0x46;
    byte FONT_REVERSE_VIDEO_ITALICS = (byte) 0x50;
    byte FONT_REVERSE_VIDEO_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x51;
    byte FONT_REVERSE_VIDEO_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x52;
    byte FONT_REVERSE_VIDEO_ITALICS_BOLD = (byte) 0x56;
    byte FONT_REVERSE_VIDEO_UNDERLINE = (byte) 0x60;
    byte FONT_REVERSE_VIDEO_UNDERLINE_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x61;
    byte FONT_REVERSE_VIDEO_UNDERLINE_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x62;
    byte FONT_REVERSE_VIDEO_UNDERLINE_BOLD = (byte) 0x66;
    byte FONT_REVERSE_VIDEO_UNDERLINE_ITALICS = (byte) 0x70;
    byte FONT_REVERSE_VIDEO_UNDERLINE_ITALICS_DOUBLE_HIGH_DOUBLE_WIDE = (byte) 0x71;
    byte FONT_REVERSE_VIDEO_UNDERLINE_ITALICS_DOUBLE_HIGH_SINGLE_WIDE = (byte) 0x72;
    byte FONT_REVERSE_VIDEO_UNDERLINE_ITALICS_BOLD = (byte) 0x76;
}
