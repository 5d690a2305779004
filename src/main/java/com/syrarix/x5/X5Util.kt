/*
 * Installs and initialises an X5 browser core bundled in the app's assets so web views can use it.
 * initX5LocalSdk first asks QbSdk whether X5 can already load. If not, it picks a core file and
 * version from the device's ABI list, copies that asset into the files directory through
 * copyX5Core, installs it from that path, then starts the environment. The coroutine resumes once
 * the core-init callback reports. Every path uses the context held by StaticX5ContentProvider,
 * which must be set before this object is first touched, because DIR reads it during
 * initialisation.
 */
package com.syrarix.x5

import android.os.Build
import android.util.Log
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.QbSdk.PreInitCallback
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object X5Util {
    private val TAG: String = X5Util::class.java.simpleName

    //文件位置
    private val DIR: String = StaticX5ContentProvider.x5context.filesDir.absolutePath

    /**
     * A device listing any 64-bit ABI gets the first value, else one with any 32-bit ABI gets the
     * second, else null, which makes initX5LocalSdk return false without copying.
     */
    private val coreVersion: Int? by lazy {
        if (Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) {
            46249
        } else if (Build.SUPPORTED_32_BIT_ABIS.isNotEmpty()) {
            46248
        } else {
            null
        }
    }

    /**
     * Uses the same ABI test as coreVersion, so the asset name and the version passed to
     * installLocalTbsCore stay paired.
     */
    private val coreName: String? by lazy {
        if (Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) {
            "tbs_core_046249_20230614165450_nolog_fs_obfs_arm64-v8a_release.apk"
        } else if (Build.SUPPORTED_32_BIT_ABIS.isNotEmpty()) {
            "tbs_core_046248_20230320102919_nolog_fs_obfs_armeabi_release.apk"
        } else {
            null
        }
    }

    /**
     * copyX5Core writes the asset here and installLocalTbsCore installs from here.
     */
    private val corePath = "$DIR/$coreName"

    fun canLoadX5(): Boolean {
        return QbSdk.canLoadX5(StaticX5ContentProvider.x5context)
    }

    /**
     * Suspends until the attempt ends: true when X5 already loads or loads after install, false
     * when no bundled core matches the ABIs, and a RuntimeException when the asset copy fails.
     */
    suspend fun initX5LocalSdk(): Boolean = suspendCancellableCoroutine { continuation ->

        val version = QbSdk.getTbsVersion(StaticX5ContentProvider.x5context)
        Log.d(
            TAG, "当前内核版本:${version}"
        )
        if (canLoadX5()) {
            continuation.resume(true)
        } else {
            //启用x5内核
            Log.d(TAG, Build.SUPPORTED_ABIS.contentToString())
            if (coreVersion != null && coreName != null) {
                val isCopySuccess = copyX5Core()
                if (!isCopySuccess) {
                    continuation.resumeWithException(
                        RuntimeException(
                            "浏览器内核复制化失败"
                        )
                    )
                } else {
                    //安装assets中复制出的本地内核
                    QbSdk.installLocalTbsCore(
                        StaticX5ContentProvider.x5context, coreVersion!!, corePath
                    )
                    QbSdk.initX5Environment(
                        StaticX5ContentProvider.x5context, object : PreInitCallback {
                            override fun onCoreInitFinished() {
                                // 内核初始化完成，可能为X5内核，也可能为系统内核
                                CoroutineScope(Dispatchers.IO + continuation.context).launch {
                                    // Checks again rather than assuming success, since this
                                    // callback fires whether the X5 core or the system core ended
                                    // up loaded.
                                    continuation.resume(canLoadX5())
                                }
                            }

                            override fun onViewInitFinished(p0: Boolean) {
                                Log.d(TAG, "onViewInitFinished_p0=${p0}")
                            }
                        })
                }
            } else {
                continuation.resume(false)
            }
        }
    }

    /**
     * @return 复制操作是否成功
     */
    private fun copyX5Core(): Boolean {

        // 1. 首先删除已存在的文件，确保后续新建流程正常
        // 2. 按内核文件名读取asset中的核心包，读取文件为可用InputStream
        // 3. 使用Output流，写入特定位置
        // 4. 返回结果

        return try {
            // Deleting an earlier copy means the output stream always starts from an empty file.
            val x5File = File(this.corePath)
            if (x5File.exists()) {
                x5File.delete()
            }

            val mgr = StaticX5ContentProvider.x5context.resources.assets
            val ins = mgr.open(this.coreName!!)
            ins.use {
                Log.d(TAG, "开始读取内核文件")
                val fOut = FileOutputStream(x5File)
                Log.d(TAG, "开始拷贝内核文件")
                val buffer = ByteArray(1024)
                var count = 0
                fOut.use {
                    // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is
                    // written as 1024, 1024 and 452 bytes.
                    while ((ins.read(buffer).also { count = it }) > 0) {
                        fOut.write(buffer, 0, count)
                    }
                }
            }
            Log.d(TAG, "拷贝内核文件完成")
            true
        } catch (e: Exception) {
            // Any failure, such as a missing asset or an unwritable file, is logged and reported
            // as false instead of being thrown.
            Log.d(TAG, "拷贝内核文件异常，异常信息>${e.message}")
            false
        }

    }

}
