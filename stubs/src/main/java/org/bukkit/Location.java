package org.bukkit;

/** Stand-in for Bukkit's Location: a place in a world, which the stand-in has none of. */
public final class Location {
}
