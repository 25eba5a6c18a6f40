// Stand-in for the host's Level: a side, a game time and the entities in it; each tick posts the Forge level tick events.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public Level(boolean clientSide) { this.clientSide = clientSide; }

    public boolean m_5776_() { return clientSide; }

    public long m_46467_() { return gameTime; }

    public boolean m_7967_(Entity entity) { return entities.add(entity); }

    public Iterable<Entity> m_142646_() { return entities; }

    /** One game tick: the time moves on, then every entity ticks, between the START and END events. */
    public void tick() {
        LogicalSide side = clientSide ? LogicalSide.CLIENT : LogicalSide.SERVER;
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(side, TickEvent.Phase.START, this));
        gameTime++;
        for (Entity entity : List.copyOf(entities)) entity.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(side, TickEvent.Phase.END, this));
    }
}
