import java.io.File;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;

/**
 * Runs a test class loaded through MicroEmulator's MIDlet class loader, as the game's classes are
 * on a phone: the loader rewrites their resource calls, and each test class gets fresh statics.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private final ClassLoader loader;

    public MidletRunner(Class<?> testClass) throws Exception {
        // A new loader for every test class, so each class starts with fresh game statics.
        this(newLoader(), testClass);
    }

    private MidletRunner(MIDletClassLoader loader, Class<?> testClass) throws Exception {
        super(loader.loadClass(testClass.getName()));
        this.loader = loader;
    }

    private static MIDletClassLoader newLoader() throws Exception {
        Logger.removeAllAppenders();
        // JUnit and the emulator itself come from the parent, so their statics are shared.
        MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return name.startsWith("org.") || super.classLoadByParent(name);
            }
        };
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // Injected is loaded without rewriting, so it stays the class the emulator itself uses.
        loader.disableClassPreporcessing(Injected.class);
        return loader;
    }

    @Override
    public void run(RunNotifier notifier) {
        // This is a static the game's resource lookups go through. It is set before every run
        // because the next class brings its own loader.
        MIDletResourceLoader.classLoader = loader;
        super.run(notifier);
    }
}
