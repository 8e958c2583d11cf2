/*
 * A thread whose stop request sets stopRequested and interrupts it, for subclasses to check.
 */
package com.starmicronics.starmgsio;

class StoppableThread extends Thread {

    protected boolean stopRequested = false;

    void requestStop() {
        this.stopRequested = true;
        this.interrupt();
    }
}
