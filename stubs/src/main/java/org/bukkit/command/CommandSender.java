// Stand-in for the Bukkit API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    /** With no permissions plug-in, as here, ops have the permissions that default to op. */
    default boolean hasPermission(String name) {
        return isOp();
    }
}
