// Stand-in for the Paper server API (not served here): the registrar that the COMMANDS lifecycle event hands on.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

public interface Commands {
    void register(String label, String description, Collection<String> aliases, BasicCommand command);
}
