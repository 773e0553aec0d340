// WorldGuard stand-in.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final Flag DENY_ENTER = new Flag();
}
