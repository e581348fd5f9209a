package app.cytelin.com.bluedanble.events;

public class EventReadMaxBucketHeight extends BaseTimedEvent {

    private final int extraSpaceIntegerValue;

    /**
     * The constructor's int value is returned unchanged by getHeight.
     */
    public EventReadMaxBucketHeight(int extraSpaceIntegerValue) {
        this.extraSpaceIntegerValue = extraSpaceIntegerValue;
    }

    public int getHeight() {
        return extraSpaceIntegerValue;
    }
}
