/*
 * Empty abstract base for ScaleData; concrete subclasses supply the interface's methods.
 */
package com.starmicronics.starmgsio;

abstract class AbstractScaleData implements ScaleData {
}
