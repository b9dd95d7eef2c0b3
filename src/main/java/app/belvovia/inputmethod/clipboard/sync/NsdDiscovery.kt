/*
 * Advertises this device over DNS-SD and browses for the same service type. Found instances are
 * resolved one at a time, and compatible peers are passed to Native.clipboardSyncFound and
 * Native.clipboardSyncGone. NsdManager callbacks arrive on other threads, so queueing, the resolve
 * gate and known are changed inside posts to the main Handler. start registers and begins
 * discovery; stop blocks further work and tears both down with the same listener objects.
 */
package app.belvovia.inputmethod.clipboard.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper

import app.belvovia.inputmethod.core.Native

import java.net.Inet4Address

/**
 * mDNS 登记本机服务并发现同网对端，把找到 / 丢失的对端转告引擎。
 */
class NsdDiscovery(context: Context, private val deviceId: String) {
    private val manager = context.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by stop; blocks further resolves and drops peer reports that arrive late.
     */
    private var stopped = false

    // 已解析的服务实例名 → 对端 id。丢失事件只带实例名，据此转告引擎谁离开了。
    private val known = HashMap<String, String>()

    // 解析并发上限 1：同时只进行一次 resolveService，其余在此排队。
    // 只在 main 线程读写，不用锁。
    private val pending = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    /**
     * 登记本机服务并开始找同网对端。
     */
    fun start(name: String, model: String, port: Int) {
        // Without an NsdManager, start does nothing.
        val nsd = manager ?: return
        val info = NsdServiceInfo().apply {
            // 实例名取设备 id 前 32 个字符；完整 id 放在 TXT 的 id 字段，兼作防自连身份。
            serviceName = deviceId.take(INSTANCE_LENGTH)
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("id", deviceId)
            setAttribute("name", name)
            setAttribute("model", model)
            setAttribute("v", PROTOCOL_VERSION)
        }
        // Registration and discovery are wrapped separately, so a throw from one does not prevent
        // the other.
        runCatching {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
        }
        runCatching {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, browsing)
        }
    }

    /** 停登记 + 停发现。 */
    fun stop() {
        stopped = true
        pending.clear()
        runCatching { manager?.unregisterService(registration) }
        runCatching { manager?.stopServiceDiscovery(browsing) }
    }

    // 以下都跑 main：NsdManager 自己的回调线程散落多条，入队一律 post 这里。

    private fun resolveNext() {
        // Gate: returns while a resolve is in flight; finished clears it and pulls the next item.
        if (resolving || stopped) return
        val info = pending.removeFirstOrNull() ?: return
        resolving = true
        // resolveService 只能同时一枚：回调不论成败都放行下一枚，闸才释得掉。
        runCatching {
            manager?.resolveService(info, object : NsdManager.ResolveListener {
                // Failure still releases the gate, otherwise the queue would stall for good.
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = finished()

                override fun onServiceResolved(info: NsdServiceInfo) {
                    report(info)
                    finished()
                }
            })
        }.onFailure { finished() }
    }

    private fun finished() {
        // Posted so resolving is only changed on the main thread, whichever thread the resolve
        // callback used.
        main.post {
            resolving = false
            resolveNext()
        }
    }

    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) = Unit // 登记结果不处理：登记失败时仍可发现
        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
    }

    private val browsing = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(type: String, errorCode: Int) = Unit
        override fun onStopDiscoveryFailed(type: String, errorCode: Int) = Unit
        override fun onDiscoveryStarted(type: String) = Unit
        override fun onDiscoveryStopped(type: String) = Unit

        // Found services are queued rather than resolved here, because only one resolve may run at
        // a time.
        override fun onServiceFound(info: NsdServiceInfo) {
            main.post {
                pending.addLast(info)
                resolveNext()
            }
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            main.post {
                // Only instances earlier reported through report are in known, so unresolved or
                // filtered ones produce no gone event.
                known.remove(info.serviceName)?.let { runCatching { Native.clipboardSyncGone(it) } }
            }
        }
    }

    private fun report(info: NsdServiceInfo) {
        // 不兼容版本、缺 id 或是自身的记录不报。
        if (attribute(info, "v") != PROTOCOL_VERSION) return
        val id = attribute(info, "id")
        if (id.isEmpty() || id == deviceId) return
        // 只取 IPv4 地址。
        val host = info.host as? Inet4Address ?: return
        val addr = "${host.hostAddress}:${info.port}"
        main.post {
            if (stopped) return@post // stop 已清场，回调晚到的不再报给引擎
            // Recorded here so onServiceLost can map the instance name back to this peer id.
            known[info.serviceName] = id
            runCatching {
                Native.clipboardSyncFound(
                        id,
                        attribute(info, "name"),
                        attribute(info, "model"),
                        addr,
                )
            }
        }
    }

    private companion object {
        const val SERVICE_TYPE = "_qjclip._tcp"
        const val PROTOCOL_VERSION = "1"
        // 服务实例名取设备 id 的最大长度。
        const val INSTANCE_LENGTH = 32

        /**
         * A missing or valueless attribute becomes an empty string instead of null.
         */
        private fun attribute(info: NsdServiceInfo, key: String) =
                info.attributes[key]?.let { String(it, Charsets.UTF_8) }.orEmpty()
    }
}
