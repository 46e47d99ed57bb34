/*
 * Checks that a JVM started with no agent loads one on demand, and that a running program can do
 * so from a jar whose path holds a space. The first test calls replaceClass once: before the call
 * getInst is null, and after it getInst is set and Attached runs the new body. The second test
 * starts a child java process and reads its exit code.
 */
package game.hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs in a new JVM started without -javaagent and with -Djdk.attach.allowAttachSelf=true.
 */
class AgentmainIT {

    @Test
    void firstReplaceAttachesTheAgent() throws Throwable {
        // Holds only if no replace call has run earlier in this JVM, since the lines below show
        // that a call sets it.
        assertNull(HotswapAgent.getInst());
        assertEquals("old", Attached.value());
        File[] files = ClassFiles.compile(
                "package game.hotswap; class Attached { static String value() { return \"new\"; } }",
                "game.hotswap.Attached");

        assertTrue(HotswapUtil.replaceClass(files[0]));
        assertNotNull(HotswapAgent.getInst());
        assertEquals("new", Attached.value());
    }

    @Test
    void attachesAJarWhosePathHasASpace() throws Exception {
        Path dir = Files.createTempDirectory("hot swap");
        // The jar sits in a directory named "hot swap", so the attach must cope with a space in
        // the jar's path.
        Path jar = Files.copy(pathOf(HotswapAgent.class), dir.resolve("hotswap.jar"));
        Path main = Files.write(dir.resolve("Main.java"), ("class Main { public static void main(String[] a)"
                + " throws Throwable { System.exit(game.hotswap.HotswapUtil.getInst() == null ? 1 : 0); } }")
                .getBytes(StandardCharsets.UTF_8));
        // Using java.home starts the same JDK as the test. Passing Main.java as the file to run
        // launches it straight from source. The classpath is joined with File.pathSeparator, so
        // the separator is right on each platform.
        Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.attach.allowAttachSelf=true", "-cp", jar + File.pathSeparator + pathOf(LoggerFactory.class),
                main.toString()).inheritIO().start();
        // The child exits 0 only when getInst returned non-null in it, and 1 otherwise.
        assertEquals(0, java.waitFor());
    }

    private static Path pathOf(Class<?> clazz) throws Exception {
        // Going through toURI decodes escapes such as %20, so a location with a space maps back to
        // the real path.
        return Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}

class Attached {
    static String value() {
        return "old";
    }
}
