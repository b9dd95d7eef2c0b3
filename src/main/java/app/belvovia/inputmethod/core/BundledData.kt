/*
 * Unpacks the asset tree under data into the same-named folder in filesDir and writes a .stamp
 * file holding the package's lastUpdateTime. Ensure skips copying when the stamp matches the
 * current value.
 */
package app.belvovia.inputmethod.core

import android.content.Context
import java.io.File

/**
 * 内置数据的安装器：把 assets/data 解包到私有目录。
 * 解包按安装包的最后更新时间做戳，戳变化即重新解包。
 */
object BundledData {
    private const val ASSET_DIR = "data"

    fun dir(context: Context): File = File(context.filesDir, ASSET_DIR)

    /** 确保数据解包到位并返回目录。已解包且版本戳匹配时不重复解包。 */
    fun ensure(context: Context): File {
        val dir = dir(context)
        val stamp = File(dir, ".stamp")
        val version = context.packageManager.getPackageInfo(context.packageName, 0)
            .lastUpdateTime // 安装/更新时改变即重新解包
            .toString()
        // The stamp is written only after the copy, so an interrupted copy leaves no matching
        // stamp and is redone on the next call.
        if (stamp.isFile && stamp.readText() == version) return dir
        // Old files are removed first, so assets dropped from the package do not linger.
        dir.deleteRecursively()
        copy(context, ASSET_DIR, dir)
        stamp.writeText(version)
        return dir
    }

    private fun copy(context: Context, asset: String, target: File) {
        target.mkdirs()
        for (name in context.assets.list(asset).orEmpty()) {
            val sub = "$asset/$name"
            // An asset path that lists no children is copied as a file, and any other path is
            // copied recursively.
            if (context.assets.list(sub).isNullOrEmpty()) {
                context.assets.open(sub).use { input ->
                    File(target, name).outputStream().use { output -> input.copyTo(output) }
                }
            } else {
                copy(context, sub, File(target, name))
            }
        }
    }
}
