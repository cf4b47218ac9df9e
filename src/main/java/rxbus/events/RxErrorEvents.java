/*
 * Event types that start a progress display with a message and dismiss it.
 */
package rxbus.events;

public class RxErrorEvents {

    public static class StartProgressEvent {
        String progressMsg;
    }

    public static class DismissProgressEvent {
    }
}
