/*
 * Mutable holder for four int settings of a lock. The constructor sets all four together, and each
 * can be read or replaced on its own; nothing checks ranges or units.
 */
package com.ixlatix.locksdk.command;

public class LockParameter {

    private int rotateTime;
    private int constraintRotateTime;
    private int standstillTime;
    private int model;
    
    /**
     * All four arguments are ints, so passing them in the wrong order compiles without complaint.
     * The order is rotateTime, constraintRotateTime, standstillTime, model.
     */
    public LockParameter(int rotateTime,int constraintRotateTime, int standstillTime, int model) {
        this.rotateTime = rotateTime;
        this.constraintRotateTime = constraintRotateTime;
        this.standstillTime = standstillTime;
        this.model = model;
    }

    public int getConstraintRotateTime() {
        return constraintRotateTime;
    }

    public int getModel() {
        return model;
    }

    public int getRotateTime() {
        return rotateTime;
    }

    public int getStandstillTime() {
        return standstillTime;
    }

    public void setConstraintRotateTime(int constraintRotateTime) {
        this.constraintRotateTime = constraintRotateTime;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public void setRotateTime(int rotateTime) {
        this.rotateTime = rotateTime;
    }

    public void setStandstillTime(int standstillTime) {
        this.standstillTime = standstillTime;
    }


}
