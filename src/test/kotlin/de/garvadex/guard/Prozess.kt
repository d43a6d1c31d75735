package de.garvadex.guard

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Method
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * Der Prozess der App, wie das System ihn für jeden Test startet (in robolectric.properties
 * eingetragen): mit geprüftem Netz, und vor allem anderen legt es die ContentProvider des Manifests
 * an, so startet androidx.startup WorkManager; beides tut Robolectric nicht. Nach dem Test endet der
 * Prozess und mit ihm WorkManager, damit der nächste Test einen eigenen bekommt.
 */
class Prozess : Application(), TestLifecycleApplication {
    override fun onCreate() {
        super.onCreate()
        // A device's working network is validated; WorkManager waits for that from API 26 on.
        val netz = getSystemService(ConnectivityManager::class.java)!!
        shadowOf(netz).setNetworkCapabilities(netz.activeNetwork, NetworkCapabilities.Builder(
            netz.getNetworkCapabilities(netz.activeNetwork)!!).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build())
        // As ActivityThread.installProvider does: instantiate, then attachInfo calls onCreate.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach { info ->
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        }
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        WorkManagerImpl.getInstance()?.let { wm ->
            val pools = listOf(wm.configuration.executor, wm.configuration.taskExecutor).map { it as ThreadPoolExecutor }
            wm.cancelAllWork().result.get(10, TimeUnit.SECONDS)
            // Running work ends and reports (also on the main thread) before its executors go.
            val bis = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < bis && !(shadowOf(Looper.getMainLooper()).isIdle &&
                    pools.all { it.activeCount == 0 && it.queue.isEmpty() })) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            pools.forEach { it.shutdownNow(); it.awaitTermination(10, TimeUnit.SECONDS) }
            wm.workDatabase.close()
        }
        // The singletons live on in the sandbox's classes; a new process starts without them.
        for ((klasse, feld) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            klasse.getDeclaredField(feld).apply { isAccessible = true }.set(null, null)
        }
    }
}
