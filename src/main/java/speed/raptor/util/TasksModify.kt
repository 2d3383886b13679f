/*
 * Hooks for changing tasks, either as each task is added or once the task graph is ready. The
 * ready hook runs over every task in the graph, and disableLint uses it to turn off any task whose
 * name contains "lint".
 */
package speed.raptor.util

import org.gradle.api.Project
import org.gradle.api.Task
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

internal fun Project.disableLint() {
    modifyTaskWhenReady { task ->
        if ("lint" in task.name) task.enabled = false
    }
}

internal fun Project.modifyTaskWhenAdd(modify: (task: Task) -> Unit) {
    tasks.whenTaskAdded { modify(this) }
}

internal fun Project.modifyTaskWhenReady(modify: (task: Task) -> Unit) {
    gradle.taskGraph.whenReady {
        allTasks.forEach { task ->
            modify(task)
        }
    }
}

/**
 * Marks every Kotlin compile task as never up to date.
 */
internal fun Project.kspNoCache() {
    tasks.withType(KotlinCompile::class.java).configureEach {
        outputs.upToDateWhen { false }
    }
}
