// Stand-in for the SmartFox 1.x Java client library, written from this app's calls; not the vendor's code.
package it.gotoandplay.smartfoxclient;

import it.gotoandplay.smartfoxclient.data.SFSObject;

/** One event: its name (e.g. "onJoinRoom") and its parameters. */
public class SFSEvent {
    private final String name;
    private final SFSObject params;

    public SFSEvent(String name, SFSObject params) {
        this.name = name;
        this.params = params != null ? params : new SFSObject();
    }

    public SFSObject getParams() { return params; }

    @Override
    public String toString() { return "SFSEvent " + name + " " + params; }
}
