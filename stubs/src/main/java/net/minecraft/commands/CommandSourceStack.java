// Stand-in for Minecraft's CommandSourceStack: who runs a command, with a permission level and a message sink.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> sink;

    /** A source whose messages are printed to System.out, without {@code §x} formatting codes. */
    public CommandSourceStack(int permissionLevel) {
        this(permissionLevel, c -> System.out.println(stripFormatting(c.getString())));
    }

    /** A source that hands every message to {@code sink}. */
    public CommandSourceStack(int permissionLevel, Consumer<Component> sink) {
        this.permissionLevel = permissionLevel;
        this.sink = sink;
    }

    /** hasPermission: whether this source's level is at least {@code level}. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the message is built and sent; {@code broadcastToAdmins} has no other listener here. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        sink.accept(message.get());
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        sink.accept(message);
    }

    /** Removes {@code §} and the code character after it. */
    private static String stripFormatting(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
