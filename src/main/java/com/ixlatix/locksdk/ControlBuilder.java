/*
 * Carries one lock operation: an int operation code picked from the constants here, plus the
 * payloads that go with it (auth codes, a LockParameter, a string, an OTA chunk count and a chunk
 * list). Callers fill a Builder with chained setters and call build(), whose private constructor
 * copies each Builder field into the new object. A setter that is never called leaves the Java
 * default, 0 for the ints and null for the references, so a consumer must accept nulls in payloads
 * the chosen operation does not use.
 */
package com.ixlatix.locksdk;

import com.ixlatix.locksdk.command.LockParameter;

import java.util.List;

public class ControlBuilder {
    /**
     * Operation codes for controlType. All values in this class are distinct, so one controlType
     * maps to exactly one constant; a Builder whose type is never set keeps 0, which matches none
     * of them.
     */
    public static final int CLOSE = 1110;
    public static final int RESET = 1111;
    public static final int OPEN = 1100;
    public static final int REFRESH_SCREEN = 1200;
    public static final int READ_STATUS_OPEN = 1101;
    public static final int READ_STATUS = 1130;
    public static final int SET_PARAMETER = 1120;

    /*
    * init Operation
    * * */
    public static final int READ_PARAMETER = 1140;
    public static final int SET_NEW_KEY = 1150;
    public static final int AUTHORIZATION = 1160;
    public static final int SAVE_KEY = 1170;
    public static final int READ_VERSION_SAVE_KEY = 1171;//读初始化保存
    public static final int READ_VERSION = 1180;

    public static final int READ_LOCK_ID = 1190;
    public static final int SET_LOCK_ID = 1300;
    public static final int SET_LOCK_CONFIG = 1310;
    public static final int READ_LOCK_CONFIG = 1320;
    public static final int SET_LOCK_LOG1 = 1330;
    public static final int READ_LOCK_LOG1 = 1340;
    public static final int SET_LOCK_LOG2 = 1350;
    public static final int READ_LOCK_LOG2 = 1360;
    public static final int SET_LOCK_INIT = 1370;
    public static final int OTA_PROGRESS = 1540; //ota  進度


    /* 鎖工作模式 */
    public static final int LOCK_WORK_MODE = 1380;
    public static final int OTA = 1390;
    public static final int OTA_DATA_COUNT = 1400;
    public static final int OTA_DATA_DATA = 1410;
    public static final int POWER_CHECK = 1500;
    /*鎖 充電*/
    public static final int POWER_CHARGE = 1510;
    /* 鎖Lock Info */
    public static final int SET_LOCK_INFO = 1520;
    /* 从锁中读取锁信息 */
    public static final int READ_LOCK_INFO = 1530;
    /* 设置睡眠时间*/
    public static final int WRITE_SLEEP_TIME = 1560;
    /* 读取睡眠时间*/
    public static final int READ_SLEEP_TIME = 1550;

    /**
     * The operation code, fixed when build() runs.
     */
    public final int controlType; //採取什麼方式去作業鎖
    /**
     * Unlike the other fields, authCode is not final, so it can still be replaced after build().
     */
    public String authCode;
    public final LockParameter lockParameter;
    public final String newAuthCode;
    public final String stringData;
    public final int otaDataCount;
    /**
     * The constructor stores the Builder's list reference as is, so later changes made through the
     * caller's reference to that list show up here too.
     */
    public final List<byte[]> otaData;

    /**
     * Only Builder.build() reaches this; it snapshots the Builder's current values, so a Builder
     * can be changed and built again without touching objects built earlier, apart from the shared
     * otaData list.
     */
    private ControlBuilder(Builder builder) {
        controlType = builder.controlType;
        authCode = builder.authCode;
        lockParameter = builder.lockParameter;
        newAuthCode = builder.newAuthCode;
        stringData = builder.stringData;
        otaDataCount = builder.otaDataCount;
        otaData = builder.otaData;
    }

    public static class Builder {
        private int controlType;
        private String authCode;
        private LockParameter lockParameter;
        /**
         * Public, unlike its siblings, so it can also be assigned directly; build() reads it
         * either way.
         */
        public String newAuthCode;
        private String stringData;
        private int otaDataCount;
        private List<byte[]> otaData;

        /**
         * Each setter overwrites the previous value and returns this, so calls chain and the last
         * call for a field wins.
         */
        public Builder type(int type) {
            this.controlType = type;
            return this;
        }

        public Builder authCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        public Builder lockParameter(LockParameter lockParameter) {
            this.lockParameter = lockParameter;
            return this;
        }

        public Builder newAuthCode(String newAuthCode) {
            this.newAuthCode = newAuthCode;
            return this;
        }

        public Builder stringData(String stringData) {
            this.stringData = stringData;
            return this;
        }

        /**
         * Stored as given and not derived from otaData's size; nothing here checks that the two
         * agree.
         */
        public Builder otaDataCount(int otaDataCount) {
            this.otaDataCount = otaDataCount;
            return this;
        }

        public Builder otaData(List<byte[]> otaData) {
            this.otaData = otaData;
            return this;
        }

        public ControlBuilder build() {
            return new ControlBuilder(this);
        }
    }


}
