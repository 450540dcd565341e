/*
 * Shared codes and model/protocol strings for the lock SDK. The small FAILED_* values run from 1
 * to 7, and the LOCK_* failure and result codes lie between 2100 and 2210. Lock status codes are
 * in the 3100s, and progress step codes run from 4100 to 4302. NfcLockController passes
 * LOCK_CONTROL_STEP_CONNECTING to listeners through notifyOperate; the other values are plain
 * constants for callers to compare against.
 */
package com.ixlatix.locksdk.command;

public class LockConstant {
    /**
     * The FAILED_* group uses single-digit values, so none of them can equal any LOCK_* code, all
     * of which are 2100 or higher.
     */
    public static final int FAILED_CHANNEL = 1;
    public static final int FAILED_EXCEPTION_REFRESH = 6;
    public static final int FAILED_GET_TOKEN = 2;
    public static final int FAILED_TIME_OUT = 7;
    public static final int FAILED_init_refresh_00 = 3;
    public static final int FAILED_init_refresh_01 = 4;
    public static final int FAILED_init_refresh_02 = 5;
    public static final int LOCK_AUTHORIZATION_FAILED = 2190;
    public static final int LOCK_AUTH_FAILED = 2105;
    public static final int LOCK_CHECK_SEND_COMMAND_FAILED = 2115;
    public static final int LOCK_CLOSE_ALREADY = 2145;
    public static final int LOCK_CLOSE_FAILED = 2140;
    public static final int LOCK_CONNECT_FAILED = 2100;
    public static final int LOCK_CONTROL_DATA_PROGRESS = 4301;
    public static final int LOCK_CONTROL_EXCEPTION = 2120;
    /**
     * The step codes ascend 4100, 4200, 4300, and the data-progress and cancel codes sit just
     * above 4300 at 4301 and 4302.
     */
    public static final int LOCK_CONTROL_STEP_AUTHENTICATING = 4200;
    public static final int LOCK_CONTROL_STEP_CONNECTING = 4100;
    public static final int LOCK_CONTROL_STEP_OPERRATION = 4300;
    public static final String LOCK_O55 = "O55";
    public static final int LOCK_OPEN_ALREADY = 2135;
    public static final int LOCK_OPEN_FAILED = 2130;
    public static final int LOCK_OPEN_SUCCESS = 2131;
    public static final String LOCK_PN40 = "PN40";
    public static final String LOCK_PN40_2_3 = "PN40-2.3";
    public static final String LOCK_PN45_N = "P45-N";
    public static final int LOCK_POWER_NUMBER = 3120;
    public static final String LOCK_PROTOCOL1 = "nfcstd10";
    public static final String LOCK_PROTOCOL2 = "nfcstd20";
    public static final String LOCK_PROTOCOL2_3 = "nfcstd23";
    public static final int LOCK_READ_PARAMETER_FAILED = 2160;
    public static final int LOCK_READ_RESULT_FAILED = 2110;
    public static final int LOCK_READ_STATUS_FAILED = 2150;
    public static final int LOCK_SET_KEY_FAILED = 2180;
    public static final int LOCK_SET_PARAMETER_FAILED = 2170;
    /**
     * Status codes share the 3100 range with LOCK_POWER_NUMBER, and they are distinct from both
     * the failure range and the step range.
     */
    public static final int LOCK_STATUS_CLOSE = 3110;
    public static final int LOCK_STATUS_OPEN = 3100;
    public static final int LOCK_TAG_LOST = 2210;
    public static final String LOCK_ZP40 = "ZP40";
    /**
     * Casting -62 to byte stores the bit pattern 0xC2.
     */
    public static final byte NFC_SCREEN_C2 = (byte) -62;
    public static final int REFRESH_SCREEN_CANCEL = 4302;
}
