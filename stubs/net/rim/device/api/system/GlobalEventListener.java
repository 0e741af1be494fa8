// Stand-in for the BlackBerry API interface net.rim.device.api.system.GlobalEventListener, which
// no registry serves. GameScreen implements it and declares the callback itself.
package net.rim.device.api.system;

public interface GlobalEventListener {

    void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
