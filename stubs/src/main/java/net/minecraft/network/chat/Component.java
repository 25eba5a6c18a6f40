// Stand-in for Minecraft's Component: chat text; only plain literal text here.
package net.minecraft.network.chat;

public interface Component {
    /** The text, including any {@code §x} formatting codes written into it. */
    String getString();

    /** A component holding {@code text} as is (Component.literal). */
    static Component m_237113_(String text) {
        return new Literal(text);
    }

    record Literal(String text) implements Component {
        public Literal {
            if (text == null) throw new NullPointerException("text");
        }

        @Override
        public String getString() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
