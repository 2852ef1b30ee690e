/* Stand-in for NeoForge's mod loading (FML is not served by any reachable registry): reads each
   META-INF/neoforge.mods.toml on the class path, finds the class annotated @Mod with its mod id by reading
   annotations with ASM (no class is loaded to look), and constructs it with a mod event bus and a container. */
package host;

import com.dtmpro621.createauctionhouse.service.AuctionHouseService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static boolean booted;

    private ModLoader() {
    }

    /**
     * Once per JVM, since the game bus and its listeners are static: the Auction House mod's own login
     * listener first, then every mod named in a mods.toml.
     */
    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        NeoForge.EVENT_BUS.addListener(AuctionHouseService::onPlayerLoggedIn);
        for (URL toml : modsTomls()) {
            Path root = modRoot(toml);
            for (String modId : values(toml, "mods", "modId")) {
                IEventBus modBus = BusBuilder.builder().build();
                Class.forName(findModClass(root, modId)).getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(modBus, new ModContainer(modId));
            }
        }
    }

    static List<URL> modsTomls() throws IOException {
        return Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"));
    }

    /** The quoted values of key in each [[table]] section of a mods.toml. */
    static List<String> values(URL toml, String table, String key) throws IOException {
        List<String> values = new ArrayList<>();
        String section = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.strip();
                if (line.startsWith("[")) {
                    section = line;
                } else if (section.equals("[[" + table + "]]") && line.matches(key + "\\s*=\\s*\".*\"")) {
                    values.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                }
            }
        }
        return values;
    }

    /** The folder or jar that holds the mods.toml's META-INF. */
    private static Path modRoot(URL toml) throws Exception {
        URI uri = toml.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException alreadyOpen) {
                // Opened by an earlier look into the same jar.
            }
        }
        return Path.of(uri).getParent().getParent();
    }

    private static String findModClass(Path root, String modId) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                String[] found = new String[1];
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return !MOD_ANNOTATION.equals(descriptor) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if ("value".equals(name) && modId.equals(value)) {
                                    found[0] = reader.getClassName().replace('/', '.');
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (found[0] != null) {
                    return found[0];
                }
            }
        }
        throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") in " + root);
    }
}
