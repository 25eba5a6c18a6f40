// Stand-in for the host's VillagerProfession: a villager's job, known by name.
package net.minecraft.world.entity.npc;

public final class VillagerProfession {
    /** No profession. */
    public static final VillagerProfession f_35585_ = new VillagerProfession("none");
    /** The nitwit, who never takes a job. */
    public static final VillagerProfession f_35596_ = new VillagerProfession("nitwit");
    public static final VillagerProfession FARMER = new VillagerProfession("farmer");
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian");

    private final String name;

    private VillagerProfession(String name) { this.name = name; }

    /** Host side: the registry path of this profession. */
    public String name() { return name; }

    @Override public String toString() { return name; }
}
