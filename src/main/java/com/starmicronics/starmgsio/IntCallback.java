/*
 * Abstract callback that receives a single int result code.
 */
package com.starmicronics.starmgsio;

abstract class IntCallback {
    abstract void onValue(int resultCode);
}
