/* Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves. */
package de.infonline.lib;

/**
 * Holds an event's three values only to print them in the log.
 */
public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared
    }

    private final IOLViewEventType type;
    private final String category;
    private final String comment;

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        this.type = type;
        this.category = category;
        this.comment = comment;
    }

    @Override
    public String toString() {
        return type + " category=" + category + " comment=" + comment;
    }
}
