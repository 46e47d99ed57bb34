/*
 * Holds the JVM's Instrumentation, received from either agent entry point (jar named at startup or
 * attached later), and shares it through a static getter.
 */
package game.hotswap;

import java.lang.instrument.Instrumentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用下面参数启动
 * -javaagent:/XXXX.jar
 */
public class HotswapAgent {
    private static final Logger logger = LoggerFactory.getLogger(HotswapAgent.class);

    private static volatile Instrumentation inst;

    public static void premain(String args, Instrumentation inst) {
        logger.info("HotswapAgent.premain.inst={}", inst);
        setInst(inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        logger.info("HotswapAgent.agentmain.inst={}", inst);
        setInst(inst);
    }

    /**
     * Keeps only the first instance it receives: the synchronized check-then-set means a later
     * premain or agentmain call never overwrites it, and volatile lets getInst read it without the
     * lock.
     */
    private synchronized static void setInst(Instrumentation inst) {
        if (HotswapAgent.inst == null) {
            HotswapAgent.inst = inst;
        }
    }

    public static Instrumentation getInst() {
        return inst;
    }


}
