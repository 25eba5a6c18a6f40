// Host stand-in: Mixin's bootstrap hook for this host's service (part that applies the mixins).
package host.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class HostMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return HostMixinService.NAME; }
    @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
