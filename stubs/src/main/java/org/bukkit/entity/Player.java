// Stand-in for the Paper server API (not served here): a player, as a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {}
