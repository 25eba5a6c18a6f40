// Stand-in for the host's MultiBufferSource: where entity draws would collect their vertices.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    /** The frame's buffer source; the host ends its batch once after each entity pass. */
    class BufferSource implements MultiBufferSource {
        /** Draws what was collected; here nothing is. */
        public void endBatch() {
        }
    }
}
