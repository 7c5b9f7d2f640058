// Stand-in for the SmartFox 1.x Java client library, written from this app's calls; not the vendor's code.
package it.gotoandplay.smartfoxclient;

/** Receives the events a SmartFoxClient dispatches; registered per event name. */
public interface ISFSEventListener {
    void handleEvent(SFSEvent evt);
}
