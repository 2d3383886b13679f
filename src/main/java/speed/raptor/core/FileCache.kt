/*
 * Keeps values between builds as one text file per key under dir; writeJson stores a map as
 * pretty-printed JSON through write under key.json, the name readJson parses back into a map.
 */
package speed.raptor.core

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File

/**
 * 构建间的文件缓存：每个 key 一个文件，位于 [dir]（build/falcon）下。
 */
class FileCache(private val dir: File) {

    /** 从未写入时返回 null */
    fun read(key: String): String? = File(dir, key).takeIf { it.isFile }?.readText()

    fun write(key: String, value: String) {
        // Creates dir first, so a write before any other does not fail.
        dir.mkdirs()
        File(dir, key).writeText(value)
    }

    /** JSON 缓存存放在 <key>.json；不存在时返回 null */
    @Suppress("UNCHECKED_CAST")
    fun readJson(key: String): Map<String, Any?>? =
        File(dir, "$key.json").takeIf { it.isFile }?.let { JsonSlurper().parse(it) as Map<String, Any?> }

    fun writeJson(key: String, map: Map<String, Any?>) {
        write("$key.json", JsonOutput.prettyPrint(JsonOutput.toJson(map)))
    }
}
