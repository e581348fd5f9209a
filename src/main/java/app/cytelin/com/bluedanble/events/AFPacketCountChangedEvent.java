/*
 * Event carrying a changed AF packet count; BaseTimedEvent stamps it with its creation time.
 */
package app.cytelin.com.bluedanble.events;

public class AFPacketCountChangedEvent extends BaseTimedEvent {
    private final int aFPacketCount;

    public AFPacketCountChangedEvent(int aFPacketCount) {
        this.aFPacketCount = aFPacketCount;

    }

    public int getaFPacketCount() {
        return aFPacketCount;
    }
}
