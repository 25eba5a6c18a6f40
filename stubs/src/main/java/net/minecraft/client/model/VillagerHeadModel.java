// Stand-in for the host's VillagerHeadModel: a model whose hat can be hidden.
package net.minecraft.client.model;

public interface VillagerHeadModel {
    /** Shows or hides the hat. */
    void m_7491_(boolean visible);
}
