// Stand-in for the Paper server API (not served here): a command that a plug-in registers through Commands.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

public interface BasicCommand {
    void execute(CommandSourceStack stack, String[] args);

    Collection<String> suggest(CommandSourceStack stack, String[] args);
}
