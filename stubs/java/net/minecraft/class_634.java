// Stand-in for Minecraft 1.20.1 ClientPlayNetworkHandler (intermediary class_634): commands go to the server stand-in it owns.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import standin.server.LogbookServer;

public class class_634 {
    /** The Logbook server stand-in behind this connection. */
    public final LogbookServer server;
    private final CommandDispatcher<class_2172> dispatcher = new CommandDispatcher<>();
    private final CommandNode<class_2172> logbook = new CommandNode<>() {
        @Override public String getName() { return "logbook"; }
    };

    public class_634(LogbookServer server) { this.server = server; }

    /** The root has the child "logbook" exactly while the server advertises it. */
    public CommandDispatcher<class_2172> method_2886() {
        RootCommandNode<class_2172> root = dispatcher.getRoot();
        if (server == null || !server.advertised()) root.getChildren().clear();
        else if (root.getChild("logbook") == null) root.addChild(logbook);
        return dispatcher;
    }

    public void method_45730(String command) { if (server != null) server.command(command); }

    public void method_43596(class_7439 packet) { class_310.method_1551().field_1705.message(packet.comp_763(), packet.comp_764()); }
}
