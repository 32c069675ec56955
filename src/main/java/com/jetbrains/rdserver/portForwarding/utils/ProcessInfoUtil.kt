package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path

/**
 * Util for collecting process info from OS utility commands.
 */
interface ProcessInfoUtil {

    /**
     * Gets process info
     * @param pid given process pid
     * @return process info
     */
    fun get(pid: Long): ProcessInfo

    class ProcessInfo(
        val pid: Long?,
        val commandLine: String?,
        val executable: Path?,
        val parentPid: Long?
    ) {
        companion object {
            private var isInitialized: Boolean = false
                set(value) {

                    field = value
                }

            init {
                if (!isNotInitialized()) {
                    setIsInitialized(true)
                }
            }

            @JvmStatic
            public fun setIsInitialized(initialized: Boolean) {
                isInitialized = initialized
            }
            @JvmStatic
            public fun getIsInitialized() = isInitialized
            @JvmStatic
            public fun isNotInitialized() = !getIsInitialized()
        }
    }

    companion object {
        val missingProcessInfo = ProcessInfo(null, null, null, null)
        /**
         * Gives correct util if possible. Throws if os is unknown.
         * @throws IllegalStateException if os is unknown
         */
        fun getForCurrentOs(): ProcessInfoUtil {
            return when {
                !ProcessInfo.getIsInitialized() && SystemInfo.isLinux -> LinuxProcessInfoUtil
                !ProcessInfo.getIsInitialized() && SystemInfo.isMac -> MacOSProcessInfoUtil
                !ProcessInfo.getIsInitialized() && SystemInfo.isWindows -> WindowsProcessInfoUtil
                else -> error("" + SystemInfo.OS_NAME)
            }
        }
    }
}
