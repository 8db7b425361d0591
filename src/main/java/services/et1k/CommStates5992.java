/*
 * Distinct int codes naming the states of a communication cycle: reset, enable, polling, data
 * blocks, signature, script, survey and keyed-input requests, abort and idle.
 */
package services.et1k;

public interface CommStates5992 {
    // communication states
    int SO_COMM_SEND_RESET = 0x00;
    int SO_COMM_SEND_ENABLE = 0x02;
    int SO_COMM_POLL_DATA = 0x04;
    int SO_COMM_SEND_ABORT = 0x08;
    int SO_COMM_SEND_POLL_REQUEST = 0x01;
    int SO_COMM_IDLE = 0x10;
    int SO_COMM_SEND_NEXT_DATA_BLOCK = 0x20;
    int SO_COMM_SEND_SIG_REQUEST = 0x40;
    int SO_COMM_SEND_SCRIPT_REQUEST = 0x03;
    int SO_COMM_SEND_SURVEY_REQUEST = 0x06;
    int SO_COMM_GET_KEYED_INPUT = 0x05;
}
