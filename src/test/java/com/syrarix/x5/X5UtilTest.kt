/*
 * Robolectric tests that check StaticX5ContentProvider holds the application Context and that
 * X5Util copies its bundled core asset to corePath, which the tests read by reflection.
 * initX5LocalSdk runs the suspending call on a pool thread and pumps the main Looper until that
 * call finishes.
 */
package com.syrarix.x5

import android.app.Application
import android.os.Looper
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class X5UtilTest {

    // X5Util 的目录在进程中首次使用时确定
    private val coreFile: File
        get() = File(X5Util::class.java.getDeclaredField("corePath").apply { isAccessible = true }.get(X5Util) as String)

    @Before
    fun startProvider() {
        Robolectric.setupContentProvider(StaticX5ContentProvider::class.java)
    }

    // 在测试线程外调用，并驱动主线程 Looper 送达 SDK 的回调
    private fun initX5LocalSdk(): Boolean {
        val call = CompletableFuture.supplyAsync { runBlocking { X5Util.initX5LocalSdk() } }
        // Polls instead of blocking in get(), since the SDK callbacks only arrive while this
        // thread idles the main Looper.
        while (!call.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return call.get()
    }

    @Test
    fun providerKeepsAppContextAndX5CannotLoadWithoutCore() {
        assertSame(RuntimeEnvironment.getApplication() as Application, StaticX5ContentProvider.x5context)
        val registered = StaticX5ContentProvider.x5context.packageManager
            .resolveContentProvider("com.syrarix.x5.StaticX5ContentProvider", 0)
        assertEquals(StaticX5ContentProvider::class.java.name, registered?.name)
        assertFalse(X5Util.canLoadX5())
    }

    @Test
    fun initCopiesCoreOverOlderFileAndReturnsSdkVerdict() {
        val asset = StaticX5ContentProvider.x5context.assets.open(coreFile.name).readBytes()
        coreFile.parentFile!!.mkdirs()
        // Four times the asset's size, filled with byte 7, so a copy that kept the old length
        // would leave trailing bytes and fail the array check.
        coreFile.writeBytes(ByteArray(asset.size * 4) { 7 })

        assertFalse(initX5LocalSdk())
        assertArrayEquals(asset, coreFile.readBytes())
    }

    @Test
    fun initFailsWhenCoreCannotBeCopied() {
        // Turning coreFile into a non-empty directory makes the copy fail.
        File(coreFile, "occupied").apply { parentFile!!.mkdirs(); writeText("x") }

        // The error thrown inside supplyAsync reaches the test wrapped in ExecutionException by
        // get().
        val error = assertThrows(ExecutionException::class.java) { initX5LocalSdk() }
        assertEquals("浏览器内核复制化失败", error.cause!!.message)
        // Removes the directory so it does not block copies in later tests.
        coreFile.deleteRecursively()
    }
}
