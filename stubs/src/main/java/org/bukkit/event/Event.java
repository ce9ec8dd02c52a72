// Stand-in for the Bukkit API type org.bukkit.event.Event; bodies are our own.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
