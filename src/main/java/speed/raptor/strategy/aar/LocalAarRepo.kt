/*
 * Keeps track of which module AARs are already in a local Maven directory, and wires that
 * directory into Gradle repository lists. scan() rebuilds the identityPath-to-notation map from
 * disk. It deletes the whole repo on a clean run, and deletes the folders of focused or changed
 * modules so they count as unpublished. getNotation, isPublished and delete read or trim that map,
 * so scan() must run first because the map starts empty. addLocalMaven places the directory at the
 * front of a repository list.
 */
package speed.raptor.strategy.aar

import java.io.File
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.initialization.resolve.RepositoriesMode
import org.gradle.kotlin.dsl.extra
import speed.raptor.FalconConstants
import speed.raptor.FalconContext
import speed.raptor.util.identityPath
import speed.raptor.util.toAarArtifactId
import speed.raptor.util.toIdentityPath

/**
 * identityPath -> notation: aar:<artifactId>:dev
 */
class LocalAarRepo(private val ctx: FalconContext) {

    /**
     * Keyed by identity path, with the notation GROUP:artifactId:VERSION as the value; only scan()
     * fills it and only delete() removes single entries.
     */
    private val _published = mutableMapOf<String, String>()
    val published: Map<String, String> get() = _published

    /**
     * 扫描本地仓库中已经发布的artifacts，focus和changed模块的AAR会被删除
     *
     * Structure:
     * - <localRepoDir>/aar/<artifactId>/
     */
    fun scan() {
        // Cleared up front, so a missing directory or a clean run leaves the map empty rather than
        // stale.
        _published.clear()
        val repoDir = ctx.localRepoDir

        if (!repoDir.exists()) return

        // 检查重建标志
        if (ctx.hasClean) {
            repoDir.deleteRecursively()
            return
        }

        // Turned into sets so that each folder's membership check is a hash lookup.
        val focused = ctx.extension.focusModules.toSet()
        val changed = ctx.classification.changedModules.toSet()
        // walk() visits every depth, but a folder counts only if its parent is named exactly
        // GROUP, so the artifactId is the folder name.
        repoDir.walk()
            .filter { it.isAarDir() }.forEach { moduleDir ->
                val artifactId = moduleDir.name
                val identityPath = artifactId.toIdentityPath()


                // A module that is both focused and changed takes only the first branch; either
                // way its folder is deleted and it is left out of the map.
                when {
                    identityPath in focused -> {
                        val del = moduleDir.deleteRecursively()
                        ctx.log.warn("scan: delete focus module AAR【$identityPath】-> $del \uD83D\uDD2A")
                    }

                    identityPath in changed -> {
                        val del = moduleDir.deleteRecursively()
                        ctx.log.warn("scan: delete changed module AAR【$identityPath】-> $del \uD83D\uDD2A")
                    }

                    else -> {
                        val notation = "${FalconConstants.Aar.GROUP}:$artifactId:${FalconConstants.Aar.VERSION}"
                        _published[identityPath] = notation
                        ctx.log.debug("scan: found AAR ->【$identityPath】\uD83C\uDF89")
                    }
                }
            }
        ctx.log.info("fond all published AAR size:【${_published.size}】")
    }

    /**
     * 添加本地仓库到repositories中，放在repository最前面
     */
    private fun RepositoryHandler.addLocalMaven() {
        // maven {} appends the new repository at the end of the handler, so it has to be moved
        // afterwards.
        maven {
            name = FalconConstants.Aar.MAVEN_REPO_NAME
            url = ctx.localRepoDir.toURI()
            content {
                includeGroup(FalconConstants.Aar.GROUP)
            }
        }
        // Moves the repository just appended to index 0 so its group resolves before the other
        // repositories; with only one repository there is nothing to move.
        if (size > 1) {
            addFirst(removeAt(size - 1))
        }

    }

    // 添加本地仓库到最前面
    fun tryAddAarRepository(repos: RepositoryHandler) {
        repos.addLocalMaven()
    }

    // 项目中尚无本地仓库时添加到最前面
    fun tryAddAarRepository(project: Project) {
        // Returns early when a repository with this name already exists, so repeated calls do not
        // add duplicates.
        if(project.repositories.findByName(FalconConstants.Aar.MAVEN_REPO_NAME) !=null) return
        // Reads a value that must already be stored in the Gradle extra properties; in these two
        // modes nothing is added to the project.
        when (project.gradle.extra.get("repositoriesMode")) {
            RepositoriesMode.PREFER_SETTINGS, RepositoriesMode.FAIL_ON_PROJECT_REPOS -> {}
            else -> {
                // 避免出现Build was configured to prefer settings ...
                project.repositories.addLocalMaven()
                ctx.log.debug("tryAddAarRepository: [${project.identityPath()}] added local AAR repo ->${ctx.localRepoDir}")
                project.repositories.forEach {
                    if (it is MavenArtifactRepository) {
                        ctx.log.debug("[${project.identityPath()}] repo ->${it.name} => ${it.url}")
                    }else{
                        ctx.log.debug("[${project.identityPath()}] repo ->${it.name}")
                    }
                }
            }
        }
    }

    fun getNotation(identityPath: String): String? = published[identityPath]
    fun isPublished(identityPath: String): Boolean = _published.containsKey(identityPath)

    fun delete(identityPath: String) {
        // Rebuilds the folder as GROUP/artifactId directly under the repo root; the map entry is
        // removed even if the folder is absent.
        val artifactId = identityPath.toAarArtifactId()
        val moduleRepoDir = File(ctx.localRepoDir, "${FalconConstants.Aar.GROUP}/$artifactId")
        if (moduleRepoDir.exists()) moduleRepoDir.deleteRecursively()
        _published.remove(identityPath)
    }

    // ===== 私有辅助 =====

    private fun File.isAarDir(): Boolean = isDirectory && parentFile.name == FalconConstants.Aar.GROUP
}
