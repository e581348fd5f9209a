/*
 * Delivers the max bucket height that was read, as a plain int with no range check.
 */
package app.cytelin.com.bluedanble.events;

public class EventReadMaxBucketHeight extends BaseTimedEvent {

    private final int height;

    public EventReadMaxBucketHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
