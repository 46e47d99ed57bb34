package game.hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Runs in a new JVM started without -javaagent and with -Djdk.attach.allowAttachSelf=true.
 */
class AgentmainIT {

    @Test
    void firstReplaceAttachesTheAgent() throws Throwable {
        assertNull(HotswapAgent.getInst());
        assertEquals("old", Attached.value());
        File[] files = ClassFiles.compile(
                "package game.hotswap; class Attached { static String value() { return \"new\"; } }",
                "game.hotswap.Attached");

        assertTrue(HotswapUtil.replaceClass(files[0]));
        assertNotNull(HotswapAgent.getInst());
        assertEquals("new", Attached.value());
    }
}

class Attached {
    static String value() {
        return "old";
    }
}
