/*
 * Holds the mutable port and the single app-wide MediaServer instance.
 */
package server

/**
 * 服务器配置
 */
object ServerConfig {
    /** 服务器端口 */
    var port = 8080

    private val server = MediaServer()

    fun server() = server
}
