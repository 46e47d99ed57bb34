/*
 * Exercises each HotswapUtil entry point against the package-private classes at the end of this
 * file, whose methods return "old": a File array, a List, a Class with its bytes, and a file named
 * by a nested class's binary name. ClassFiles compiles a replacement source, and each test checks
 * the value before and after the swap. Null and empty input must give false rather than throw.
 */
package game.hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs in a new JVM that attaches the agent at its first replace call. Each test swaps classes of
 * its own, since a redefined class stays redefined.
 */
class HotswapUtilIT {

    @Test
    void fileArraySwapsAllClassesInOneCallOrNone() throws Throwable {
        // Missing is compiled here but declared nowhere in the test sources, so this JVM has no
        // such class to redefine.
        File[] files = ClassFiles.compile("package game.hotswap;"
                        + " class Caller { static String value() { return Callee.value() + \"!\"; } }"
                        + " class Callee { static String value() { return \"new\"; } }"
                        + " class Missing {}",
                "game.hotswap.Caller", "game.hotswap.Callee", "game.hotswap.Missing");

        // Caller is paired with Missing, so the whole call must fail with nothing applied.
        assertThrows(ClassNotFoundException.class,
                () -> HotswapUtil.replaceClasses(new File[] {files[0], files[2]}));
        // "old" proves that Caller was left untouched by the failed batch.
        assertEquals("old", Caller.value());

        // Caller and Callee are swapped together. The new Caller returns Callee.value() + "!",
        // which gives "new!" only if Callee changed too; swapping Caller alone would give "old!".
        assertTrue(HotswapUtil.replaceClasses(new File[] {files[0], files[1]}));
        assertEquals("new!", Caller.value());
    }

    @Test
    void fileListSwaps() throws Throwable {
        assertEquals("old", Listed.value());
        File[] files = ClassFiles.compile(
                "package game.hotswap; class Listed { static String value() { return \"new\"; } }",
                "game.hotswap.Listed");

        assertTrue(HotswapUtil.replaceClasses(Collections.singletonList(files[0])));
        assertEquals("new", Listed.value());
    }

    @Test
    void classAndBytesSwap() throws Throwable {
        assertEquals("old", Given.value());
        File[] files = ClassFiles.compile(
                "package game.hotswap; class Given { static String value() { return \"new\"; } }",
                "game.hotswap.Given");

        // This overload takes raw bytes with the target class, so no file name is involved.
        assertTrue(HotswapUtil.replaceClass(Given.class, Files.readAllBytes(files[0].toPath())));
        assertEquals("new", Given.value());
    }

    @Test
    void nestedClassFileResolvesAndSwaps() throws Throwable {
        assertEquals("old", Outer.Inner.value());
        // ClassFiles copies game/hotswap/Outer$Inner.class to a file named
        // "game.hotswap.Outer$Inner.class", the form replaceClass resolves.
        File[] files = ClassFiles.compile("package game.hotswap;"
                        + " class Outer { static class Inner { static String value() { return \"new\"; } } }",
                "game.hotswap.Outer$Inner");

        assertTrue(HotswapUtil.replaceClass(files[0]));
        assertEquals("new", Outer.Inner.value());
    }

    @Test
    void nothingToReplaceAnswersFalse() throws Throwable {
        // Each null or empty input returns false instead of throwing.
        assertFalse(HotswapUtil.replaceClass(null));
        assertFalse(HotswapUtil.replaceClasses((File[]) null));
        assertFalse(HotswapUtil.replaceClasses(new File[0]));
        assertFalse(HotswapUtil.replaceClasses((List<File>) null));
        assertFalse(HotswapUtil.replaceClasses(new ArrayList<File>()));
    }
}

/**
 * Caller delegates to Callee so that the batch test can tell a swap of both classes from a swap of
 * Caller alone.
 */
class Caller {
    static String value() {
        return Callee.value();
    }
}

class Callee {
    static String value() {
        return "old";
    }
}

class Listed {
    static String value() {
        return "old";
    }
}

class Given {
    static String value() {
        return "old";
    }
}

class Outer {
    static class Inner {
        static String value() {
            return "old";
        }
    }
}
