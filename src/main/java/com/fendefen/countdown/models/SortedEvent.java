package com.fendefen.countdown.models;

import java.time.ZonedDateTime;

/**
 * One line of the live notification: an event's next date and how it is shown.
 */
public class SortedEvent {
    public ZonedDateTime dateTime;
    public String display;
    public String name;

    public ZonedDateTime getDateTime() {
        return dateTime;
    }
}
