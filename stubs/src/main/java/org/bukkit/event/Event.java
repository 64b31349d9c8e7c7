package org.bukkit.event;

/** Stand-in for Bukkit's Event: the base of every event handed to listeners. */
public abstract class Event {
}
