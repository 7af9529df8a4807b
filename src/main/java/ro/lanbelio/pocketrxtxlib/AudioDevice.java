/*
 * Holds data for one audio device as public fields with no behavior, exposed to B4A as
 * AudioDevice.
 */
package ro.lanbelio.pocketrxtxlib;

import anywheresoftware.b4a.BA;

@BA.ShortName("AudioDevice")
public class AudioDevice {
    public int devID;
    public String devType;
    public String devAddress;
    public int[] devEncodings;
    public int[] devSampleRates;
    public boolean isSink;
    public boolean isSource;
    public String devProductName;
}
