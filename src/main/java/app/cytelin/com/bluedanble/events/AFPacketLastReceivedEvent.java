/*
 * Event carrying an AF packet count, named for the last received AF packet, and stamped with its
 * creation time.
 */
package app.cytelin.com.bluedanble.events;

public class AFPacketLastReceivedEvent extends BaseTimedEvent{

    private int aFPacketCount;

    public AFPacketLastReceivedEvent(int aFPacketCount) {


        this.aFPacketCount = aFPacketCount;
    }

    public int getAFPacketCount() {
        return aFPacketCount;
    }
}
