package speed.raptor

import java.io.File
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals

/** A git-initialised copy of example/ in [dir], built through stubs/gradle as a user runs it. */
class ExampleBuild(val dir: File) {
    /**
     * Resolved against the working directory, so tests must run where example/ and stubs/gradle
     * sit.
     */
    private val home = File("").absoluteFile
    private val example = File(home, "example")

    init {
        // Leaves out build and .gradle so every copy starts without a Falcon cache or published
        // AARs.
        example.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter { it.isFile }
            .forEach { it.copyTo(File(dir, it.relativeTo(example).path)) }
        git("init", "-q")
        commit("example")
    }

    fun file(path: String) = File(dir, path)

    fun edit(path: String, from: String, to: String) = file(path).writeText(file(path).readText().replace(from, to))

    fun commit(message: String) {
        git("add", "-A")
        // Identity given per commit, as a fresh repository may have none configured.
        git("-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-qm", message)
    }

    fun git(vararg args: String) = run(listOf("git", *args))

    /** Runs one build and returns what it printed; fails the test when the build fails. */
    fun gradle(vararg args: String) = run(listOf(File(home, "stubs/gradle").path, "-p", dir.path, *args))

    private fun run(command: List<String>): String {
        val process = ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .apply { environment()["FALCON_HOME"] = home.path }.start()
        val output = process.inputStream.bufferedReader().readText()
        // A non-zero exit fails the test, with the whole output, stderr included, as its message.
        assertEquals(0, process.waitFor(), output)
        return output
    }
}

/** An instance of [type] whose methods answer from [answers] by name. */
fun <T> fake(type: Class<T>, vararg answers: Pair<String, Any>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        answers.toMap()[method.name] ?: when (method.name) {
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args[0]
            else -> null
        }
    })
