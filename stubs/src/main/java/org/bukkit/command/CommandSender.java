// Bukkit API stand-in.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    /** With no permissions plug-in, ops have those that default to op. */
    default boolean hasPermission(String name) {
        return isOp();
    }
}
