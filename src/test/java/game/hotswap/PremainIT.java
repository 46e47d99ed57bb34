/*
 * Checks that when the agent is given by -javaagent at startup, getInst is already set before any
 * replace call. replaceClass then swaps AtStart even though this JVM is not allowed to attach to
 * itself.
 */
package game.hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM started with -javaagent:<the built jar> and without leave to attach to itself.
 */
class PremainIT {

    @Test
    void agentLoadedAtStartReplacesWithoutAttach() throws Throwable {
        assertNotNull(HotswapAgent.getInst());
        assertEquals("old", AtStart.value());
        File[] files = ClassFiles.compile(
                "package game.hotswap; class AtStart { static String value() { return \"new\"; } }",
                "game.hotswap.AtStart");

        assertTrue(HotswapUtil.replaceClass(files[0]));
        assertEquals("new", AtStart.value());
    }
}

class AtStart {
    static String value() {
        return "old";
    }
}
