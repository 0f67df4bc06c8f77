// Stand-in for the AirKiss library's finish callback (no registry serves it).
package com.airkiss.logic;

public interface AirKissTaskFinish {
    /** Called on the task's own thread when the AirKiss phase is over (not after stop()). */
    public void airkissFinish();
}
