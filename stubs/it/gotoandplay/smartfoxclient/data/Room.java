// Stand-in for the SmartFox 1.x Java client library, written from this app's calls; not the vendor's code.
package it.gotoandplay.smartfoxclient.data;

/** A room in the client's room table: id and name only. */
public class Room {
    private final int id;
    private final String name;

    public Room(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    @Override
    public String toString() { return "Room[" + id + ", " + name + "]"; }
}
