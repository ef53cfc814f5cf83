/*
 * Serves the listed media over HTTP with NanoHTTPD: GET / returns an HTML page linking every file
 * of the three directories, GET /<directory>/<name> streams that file, and anything else gets 404.
 * At most one instance runs: start creates it once, and updatePort swaps it for one on the new
 * port only while one is running.
 */
package server

import android.net.Uri
import android.text.TextUtils
import fragment.MediaFragment
import fi.iki.elonen.NanoHTTPD
import java.io.FileInputStream

/**
 * 在局域网中提供视频、图片、音频文件的 HTTP 服务器
 */
class MediaServer {
    private var http: NanoHTTPD? = null

    /**
     * 在 ServerConfig.port 上启动，已在运行时不做任何事
     */
    fun start() {
        if (http == null) http = Http(ServerConfig.port).apply { start() }
    }

    /**
     * 把正在运行的服务器移到新的端口
     */
    fun updatePort(port: Int) {
        val old = http ?: return
        old.stop()
        http = Http(port).apply { start() }
    }

    private class Http(port: Int) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri
            if (session.method == Method.GET && uri == "/") {
                val links = MediaFragment.DIRECTORIES.flatMap { dir ->
                    MediaFragment.files(dir).map {
                        "<a href=\"/$dir/${Uri.encode(it.name)}\">${TextUtils.htmlEncode(it.name)}</a><br>"
                    }
                }
                return newFixedLengthResponse(links.joinToString("\n", "<html><body>\n", "\n</body></html>"))
            }
            // Splits at the first slash only, so '/Movies/a b.mp4' gives 'Movies' and 'a b.mp4';
            // because the name must equal a listed file's name, paths such as '/Movies/../x' or
            // '/Movies/sub/x' match nothing.
            val parts = uri.removePrefix("/").split("/", limit = 2)
            val file = if (parts[0] !in MediaFragment.DIRECTORIES) null
            else MediaFragment.files(parts[0]).find { it.name == parts.getOrNull(1) }
            if (session.method != Method.GET || file == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
            }
            return newFixedLengthResponse(
                Response.Status.OK, getMimeTypeForFile(file.name), FileInputStream(file), file.length()
            )
        }
    }
}
