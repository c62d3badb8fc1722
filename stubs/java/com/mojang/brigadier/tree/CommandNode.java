// Stand-in for Brigadier's CommandNode: a named node with children.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public abstract String getName();
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    /**
     * Replaces a same-named child; Brigadier merges them instead.
     */
    public void addChild(CommandNode<S> node) { children.put(node.getName(), node); }
}
