package game.hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/**
 * New class bytes for the tests, made with the JDK's compiler.
 */
final class ClassFiles {

    /**
     * Compiles a source of package-private classes and returns the file of each named class,
     * named by its binary name as HotswapUtil expects, e.g. "game.hotswap.Outer$Inner.class".
     * Compiled for Java 8, as the classes they redefine are.
     */
    static File[] compile(String source, String... binaryNames) throws IOException {
        Path dir = Files.createTempDirectory("hotswap");
        Path java = Files.write(dir.resolve("Source.java"), source.getBytes(StandardCharsets.UTF_8));
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", dir.toString(), java.toString());
        assertEquals(0, result, "compile failed");
        File[] files = new File[binaryNames.length];
        for (int i = 0; i < binaryNames.length; i++) {
            Path file = dir.resolve(binaryNames[i] + ".class");
            Files.copy(dir.resolve(binaryNames[i].replace('.', '/') + ".class"), file);
            files[i] = file.toFile();
        }
        return files;
    }
}
