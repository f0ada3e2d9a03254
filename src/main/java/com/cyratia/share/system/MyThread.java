/*
 * Lets subclasses sleep without a checked exception; an interrupt just ends the sleep early.
 */
package com.cyratia.share.system;

/**
 * A Thread whose sleep(ms) may be called inside run() without handling the interruption.
 */
public class MyThread extends Thread {

    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
