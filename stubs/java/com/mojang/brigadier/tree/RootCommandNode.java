// Stand-in for Brigadier's RootCommandNode: the unnamed root of the command tree.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    @Override public String getName() { return ""; }
}
