/*
 * Redefines already loaded classes at run time from compiled class files or from raw bytes. Each
 * public replace method first obtains an Instrumentation through getInst. When the agent holder is
 * still empty, getInst attaches to this same JVM and loads the jar holding HotswapAgent, so that
 * its agentmain fills the holder. File inputs become ClassDefinition pairs: the loaded class is
 * looked up from the file name and paired with the file's bytes, then passed to
 * Instrumentation.redefineClasses.
 */
package game.hotswap;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotswapUtil {
    private static final Logger logger = LoggerFactory.getLogger(HotswapUtil.class);

    private static final String SUBFIX = ".class";

    /**
     * Returns false only for a null file. A missing instrumentation is an exception, and read,
     * lookup or redefinition failures propagate to the caller.
     */
    public static boolean replaceClass(File file) throws Throwable {
        if (file == null) {
            return false;
        }
        Instrumentation inst = getInst();
        if (inst == null) {
            throw new RuntimeException("replaceClass error.instrumentation is null.check -javaagent");
        }
        ClassDefinition classDefinition = file2ClassDefinition(file);
        inst.redefineClasses(classDefinition);
        logger.error("class[{}] file[{}] replace success.", classDefinition.getDefinitionClass().getName(), file.getPath());
        return true;
    }

    public static boolean replaceClasses(File[] files) throws Throwable {
        if (files == null || files.length <= 0) {
            return false;
        }
        Instrumentation inst = getInst();
        if (inst == null) {
            throw new RuntimeException("replaceClass error.instrumentation is null.check -javaagent");
        }

        // All definitions are built before the single redefineClasses call, so a file that fails
        // to read or resolve throws before any class is changed.
        ClassDefinition[] classDefinitions = new ClassDefinition[files.length];
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            ClassDefinition classDefinition = file2ClassDefinition(file);
            classDefinitions[i] = classDefinition;
            logger.error("class[{}] file[{}] waiting replace.", classDefinition.getDefinitionClass().getName(), file.getPath());
        }
        inst.redefineClasses(classDefinitions);
        logger.error("replace success.size={}", classDefinitions.length);
        return true;
    }

    /**
     * Same flow as the array overload, taking a list instead.
     */
    public static boolean replaceClasses(List<File> files) throws Throwable {
        if (files == null || files.isEmpty()) {
            return false;
        }
        Instrumentation inst = getInst();
        if (inst == null) {
            throw new RuntimeException("replaceClass error.instrumentation is null.check -javaagent");
        }

        ClassDefinition[] classDefinitions = new ClassDefinition[files.size()];
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            ClassDefinition classDefinition = file2ClassDefinition(file);
            classDefinitions[i] = classDefinition;
            logger.error("class[{}] file[{}] waiting replace.", classDefinition.getDefinitionClass().getName(), file.getPath());
        }
        inst.redefineClasses(classDefinitions);
        logger.error("replace success.size={}", classDefinitions.length);
        return true;
    }

    public static boolean replaceClass(Class<?> clazz, byte[] classBytes) throws Throwable {
        Instrumentation inst = getInst();
        if (inst == null) {
            throw new RuntimeException("replaceClass error.instrumentation is null.check -javaagent");
        }

        ClassDefinition classDefinition = new ClassDefinition(clazz, classBytes);
        inst.redefineClasses(classDefinition);
        logger.error("class[{}] replace success.", classDefinition.getDefinitionClass().getName());
        return true;
    }


    /**
     * Loads the agent only when the holder is empty, then reads the holder again; callers still
     * check the returned value for null.
     */
    public static Instrumentation getInst() throws Throwable {
        Instrumentation inst = HotswapAgent.getInst();
        if (inst == null) {
            loadAgent();
        }
        // 加载之后重新获取一次
        return HotswapAgent.getInst();
    }

    /**
     * Attaches to the current process by its own pid and loads the jar containing HotswapAgent,
     * whose agentmain then stores the instance.
     */
    private static void loadAgent() throws Throwable {
        String pid = getPid();
        String jarFile = getJarFile();
        logger.info("load agent.pid={}, jarFile:{}", pid, jarFile);

        VirtualMachine vm = null;
        try {
            vm = VirtualMachine.attach(pid);
            try {
                vm.loadAgent(jarFile);
            } finally {
                vm.detach();
            }
            logger.info("load agent success.");
        } catch (Throwable e) {
            logger.error("load agent error.need tools.jar");
            throw e;
        }
    }


    private static String getPid() {
        // The runtime name is expected in the form pid@host, so for example "12345@myhost" yields
        // "12345".
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return name.split("@")[0];
    }


    private static String getJarFile() throws URISyntaxException {
        // Resolves the code-source location of HotswapAgent to a file path, which is the agent jar
        // when the class was loaded from one.
        String jarFile = HotswapAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        return new File(jarFile).getPath();
    }


    private static ClassDefinition file2ClassDefinition(File file) throws
            ClassNotFoundException, FileNotFoundException, IOException {
        // The class is resolved by Class.forName, through this class's loader, on the file name
        // with ".class" removed; for example "Player.class" gives "Player".
        String className = getClassName(file.getName());
        byte[] classBytes = readFile(file);
        Class<?> clazz = Class.forName(className);
        return new ClassDefinition(clazz, classBytes);
    }

    private static String getClassName(String fileName) {
        String className = fileName.replace(SUBFIX, "");
        if (className.contains("$")) {
            className.replace('$', '.');
        }
        return className;
    }

    private static byte[] readFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from available() and filled by one read call.
            int length = fis.available();
            byte[] data = new byte[length];
            fis.read(data);
            return data;
        }
    }


}
