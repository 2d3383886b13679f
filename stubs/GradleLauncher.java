// Stand-in for Gradle's command line (the gradle-cli module is not served here): runs one build of
// the Gradle project in a directory with Gradle 8.11.1's own runtime, in this JVM. Started by
// stubs/gradle, which puts that runtime on the class path.
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.gradle.api.internal.StartParameterInternal;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.configuration.ConsoleOutput;
import org.gradle.initialization.BuildEventConsumer;
import org.gradle.initialization.DefaultBuildCancellationToken;
import org.gradle.initialization.DefaultBuildRequestContext;
import org.gradle.initialization.DefaultBuildRequestMetaData;
import org.gradle.initialization.NoOpBuildEventConsumer;
import org.gradle.internal.buildprocess.BuildProcessState;
import org.gradle.internal.classpath.ClassPath;
import org.gradle.internal.instrumentation.agent.AgentStatus;
import org.gradle.internal.logging.LoggingManagerInternal;
import org.gradle.internal.logging.services.LoggingServiceRegistry;
import org.gradle.internal.nativeintegration.services.NativeServices;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.launcher.exec.BuildActionResult;
import org.gradle.launcher.exec.BuildExecutor;
import org.gradle.launcher.exec.DefaultBuildActionParameters;
import org.gradle.tooling.internal.provider.action.ExecuteBuildAction;

public class GradleLauncher {
    /** Arguments: [-p DIR] [-Pkey=value]... TASK... */
    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        List<String> tasks = new ArrayList<>();
        Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                dir = new File(args[++i]);
            } else if (args[i].startsWith("-P")) {
                String[] pair = args[i].substring(2).split("=", 2);
                properties.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                // Any other argument, dashed ones included, becomes a task name, unlike Gradle's
                // command line, which parses options and rejects unknown ones.
                tasks.add(args[i]);
            }
        }
        dir = dir.getCanonicalFile();
        // The user home is always ~/.gradle here; Gradle itself also honours GRADLE_USER_HOME and
        // -g.
        File userHome = new File(System.getProperty("user.home"), ".gradle");

        ServiceRegistry logging = LoggingServiceRegistry.newCommandLineProcessLogging();
        LoggingManagerInternal loggingManager = logging.getFactory(LoggingManagerInternal.class).create();
        loggingManager.setLevelInternal(LogLevel.LIFECYCLE);
        // Console output is fixed to plain, where Gradle defaults to auto and uses rich output on
        // a terminal.
        loggingManager.attachConsole(System.out, System.err, ConsoleOutput.Plain);
        loggingManager.start();
        NativeServices.initializeOnClient(userHome, NativeServices.NativeServicesMode.DISABLED);

        StartParameterInternal startParameter = new StartParameterInternal();
        startParameter.setCurrentDir(dir);
        startParameter.setProjectDir(dir);
        startParameter.setGradleUserHomeDir(userHome);
        startParameter.setTaskNames(tasks);
        startParameter.setProjectProperties(properties);

        BuildActionResult result;
        try (BuildProcessState state = new BuildProcessState(false, AgentStatus.disabled(), ClassPath.EMPTY,
                logging, NativeServices.getInstance())) {
            result = state.getServices().get(BuildExecutor.class).execute(
                    new ExecuteBuildAction(startParameter),
                    new DefaultBuildActionParameters(System.getProperties(), System.getenv(), dir,
                            LogLevel.LIFECYCLE, false, ClassPath.EMPTY),
                    new DefaultBuildRequestContext(new DefaultBuildRequestMetaData(System.currentTimeMillis(), false),
                            new DefaultBuildCancellationToken(), new NoOpBuildEventConsumer()));
        }
        loggingManager.stop();
        System.exit(result.getFailure() == null ? 0 : 1);
    }
}
