// Stand-in for the Paper server API (not served here): whoever sends commands and receives messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean isOp();

    boolean hasPermission(String permission);
}
