// Stand-in for Minecraft's PointOfInterest (class_4156): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_4156 {
    private final class_2338 pos;
    private final class_6880<class_4158> type;
    int freeTickets;

    public class_4156(class_2338 pos, class_6880<class_4158> type) {
        this.pos = pos.method_10062();
        this.type = type;
        this.freeTickets = type.comp_349().ticketCount();
    }

    public class_2338 method_19141() {
        return pos;
    }

    public class_6880<class_4158> method_19142() {
        return type;
    }

    public int method_35155() {
        return freeTickets;
    }
}
