/* Stand-in for the host's mod launcher (NeoForge's is not served by any reachable registry): a Java agent
   that starts Mixin, adds every mixin config named under [[mixins]] in the mods.toml files on the class
   path, moves Mixin to its DEFAULT phase and lets Mixin's transformer see every class as it loads. Nested
   classes of a mixin are moved by Mixin to new names beside its target; they are defined as the target loads. */
package host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.ISyntheticClassInfo;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL toml : ModLoader.modsTomls()) {
            for (String config : ModLoader.values(toml, "mixins", "config")) {
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
            Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader == null || className == null) {
                    return null;
                }
                try {
                    String name = className.replace('/', '.');
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    if (transformed != bytes) {
                        defineSyntheticClasses(transformer, loader, defineClass, transformed);
                    }
                    return transformed;
                } catch (Throwable failure) {
                    // The JVM would load the class untransformed; a mixin that cannot apply stops the game instead.
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    /** Defines each class that the transformed class refers to and that Mixin generates. */
    private static void defineSyntheticClasses(IMixinTransformer transformer, ClassLoader loader, Method defineClass,
                                               byte[] transformed) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(transformed);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            // Tag 7: a class constant, whose content is the index of the class's internal name.
            if (offset > 0 && reader.readByte(offset - 1) == 7) {
                String name = reader.readUTF8(offset, buffer).replace('/', '.');
                ISyntheticClassInfo synthetic = transformer.getExtensions().getSyntheticClassRegistry().findSyntheticClass(name);
                if (synthetic != null && !synthetic.isLoaded()) {
                    byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                    defineClass.invoke(loader, name, generated, 0, generated.length);
                }
            }
        }
    }
}
