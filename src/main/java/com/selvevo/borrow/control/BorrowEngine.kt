/*
 * Drives one borrow session at a time from the borrower's side, and keeps a persisted address book
 * of lenders. A pair code is resolved first, or the given host is used. The engine then opens a
 * TCP socket, runs the handshake and sends an invite over a ControlLink. It waits on a latch for a
 * grant and then brings up a WireGuard tunnel, which a periodic check supervises. Flows, teardown
 * and health checks all run on one single-thread executor, so cleanup has a single owner. stop()
 * only flips flags and closes sockets from the caller's thread before it queues the real teardown.
 */
package com.selvevo.borrow.control

import android.content.Context
import com.selvevo.borrow.contacts.AddressBook
import com.selvevo.borrow.contacts.SavedAddress
import com.selvevo.borrow.crypto.Handshake
import com.selvevo.borrow.crypto.Identity
import com.selvevo.borrow.protocol.Framer
import com.selvevo.borrow.protocol.InviteOutcome
import com.selvevo.borrow.wg.HandshakeHealth
import com.selvevo.borrow.wg.RoutePlan
import com.selvevo.borrow.wg.TunnelConfigBuilder
import com.selvevo.borrow.wg.WgTunnel
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Borrower-side engine: connect to the lend server, run the handshake, request
 * a session, wait for approval, then bring up the WireGuard tunnel with the
 * granted parameters. Runs flows on a private background executor (never the
 * main thread) and reports progress through [state].
 */
class BorrowEngine(private val appContext: Context) {

    /**
     * Published through [state]. A normal flow moves Idle, ResolvingPairCode (only when a pair
     * code is given), Connecting, WaitingApproval, BringingUp, Connected. Any step can end in
     * Failed, and a user stop ends in Stopped.
     */
    sealed class State {
        data object Idle : State()
        data object ResolvingPairCode : State()
        data class Connecting(val host: String, val port: Int) : State()
        data class WaitingApproval(val peerName: String, val fingerprint: String) : State()
        data class BringingUp(val clientTunnelIp: String) : State()
        /** dataPlaneVerified: true only when a fresh peer handshake was observed
         *  within the freshness window. False means the tunnel is configured but
         *  packets are not (yet / no longer) flowing. */
        data class Connected(
            val peerName: String,
            val sessionId: String,
            val clientTunnelIp: String,
            val egressLabel: String,
            val leaseText: String,
            val routeMode: RoutePlan.Mode,
            val routeCount: Int,
            val dataPlaneVerified: Boolean = true,
        ) : State()
        data object Stopped : State()
        /**
         * stage holds runFlow's stage label at the time of failure ("pair-code", "connect",
         * "handshake", "invite", "tunnel"), or "cleanup" / "connection" when teardown or
         * supervision failed.
         */
        data class Failed(val reason: String, val stage: String) : State()
    }

    /**
     * A non-blank pairCode overrides host and port with what the pair directory returns. addressId
     * selects a saved entry whose stored identity outranks expectedFingerprint.
     */
    data class Request(
        val host: String,
        val port: Int,
        val note: String = "手机借网",
        val expectedFingerprint: String? = null,
        val pairCode: String = "",
        val addressId: String? = null,
        val addressLabel: String = "",
        val dnsServers: List<String> = listOf(DEFAULT_DNS_PRIMARY, DEFAULT_DNS_SECONDARY),
        val deviceName: String = "Android",
        val routeMode: RoutePlan.Mode = RoutePlan.Mode.PUBLIC_ONLY,
    )

    /**
     * The whole address book is one encoded string under the "entries" key of this private
     * preferences file.
     */
    private val preferences = appContext.getSharedPreferences("address_book", Context.MODE_PRIVATE)
    private val _addressBookError = MutableStateFlow("")
    val addressBookError: StateFlow<String> = _addressBookError.asStateFlow()
    /**
     * Cleared only in init, when the stored book could not be loaded. runFlow then refuses to
     * start and reports _addressBookError.
     */
    private var addressBookReadable = true

    private val addressBook: AddressBook
    private val _addresses: MutableStateFlow<List<SavedAddress>>
    val addresses: StateFlow<List<SavedAddress>>

    init {
        // The writer uses commit() rather than apply() so that a failed write surfaces as an
        // exception from require to the caller of save, rename or delete.
        addressBook = try {
            AddressBook(
                { preferences.getString("entries", "") ?: "" },
                { encoded ->
                    require(preferences.edit().putString("entries", encoded).commit()) {
                        "地址簿保存失败，请检查存储空间"
                    }
                },
            )
        } catch (error: IllegalArgumentException) {
            // Fallback book: it reads as empty and throws on every write. Edits made in this state
            // therefore never overwrite the unreadable stored data.
            addressBookReadable = false
            _addressBookError.value = error.message.orEmpty()
            AddressBook(
                { "" },
                { throw IllegalStateException("原地址簿无法读取，已保留原数据") },
            )
        }
        _addresses = MutableStateFlow(addressBook.list())
        addresses = _addresses.asStateFlow()
    }

    /**
     * If save throws, neither flow is touched. On success the list is re-read from the book rather
     * than patched, and any earlier load or save error is cleared.
     */
    fun saveAddress(request: Request): SavedAddress {
        val saved = addressBook.save(
            request.addressLabel,
            request.host,
            request.port,
            request.pairCode,
            request.expectedFingerprint.orEmpty(),
            request.addressId,
        )
        _addresses.value = addressBook.list()
        _addressBookError.value = ""
        return saved
    }

    fun renameAddress(id: String, label: String) {
        addressBook.rename(id, label)
        _addresses.value = addressBook.list()
    }

    fun deleteAddress(id: String) {
        addressBook.delete(id)
        _addresses.value = addressBook.list()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Every runFlow, stop cleanup, failSession cleanup and checkConnected runs on this one thread.
     * That ordering is what keeps tunnel, link and sessionId consistent without locks.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "borrow-engine").apply { isDaemon = true }
    }
    /**
     * Set by start and held for the whole flow. It stays set while a session is Connected, and is
     * cleared only by settle, stop's task or failSession's task, so start() is ignored in between.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Checked at each blocking step of runFlow. It is reset only by the next start().
     */
    private val cancelling = AtomicBoolean(false)
    /**
     * Bumped on every start. A cleanup queued by stop() is skipped if a newer start() ran after it
     * was queued. For example, with stop at generation 3 and then start, the queued task sees 4
     * and does nothing.
     */
    private val generation = AtomicLong(0)
    /**
     * These are volatile because stop() reads them on the caller's thread while the worker writes
     * them.
     */
    @Volatile private var connectingSocket: Socket? = null
    @Volatile private var approvalWait: CountDownLatch? = null
    @Volatile private var link: ControlLink? = null
    @Volatile private var tunnel: WgTunnel? = null
    @Volatile private var identity: Identity? = null
    /**
     * Read and written only on the worker. It names the session in the release message.
     */
    private var sessionId: String = ""

    fun identityFile(): File = File(appContext.filesDir, "identity.json")

    fun contextForVpn(): Context = appContext
    /**
     * Lazily loads or creates the identity under a fixed device name when no flow has loaded one
     * yet.
     */
    fun currentIdentity(): Identity =
        identity ?: Identity.loadOrCreate(identityFile(), "Android").also { identity = it }

    @Synchronized
    fun start(request: Request) {
        // A second start while busy is silently dropped.
        if (!busy.compareAndSet(false, true)) return
        // A previous tunnel's teardown failed, so its resources may still be
        // alive; refusing a new flow keeps cleanup authoritative.
        if (tunnel != null) {
            _state.value = State.Failed("上次隧道回收未完成，请再次点击断开后重试", "cleanup")
            busy.set(false)
            return
        }
        // The generation bump must precede the enqueue so that any stop task queued before this
        // start sees a stale generation.
        generation.incrementAndGet()
        cancelling.set(false)
        executor.execute { runFlow(request) }
    }

    /**
     * Cancel aggressively: flip the flag, release any waiting latch, and close
     * the pre-handshake socket/control link from THIS thread so a quiet peer
     * can't hold a recv() for the handshake timeout. Full cleanup still runs on
     * the engine worker to keep teardown single-owner.
     */
    @Synchronized
    fun stop() {
        // The flag is set before anything else so that runFlow, woken by the latch or by a closed
        // socket, sees a cancel rather than a plain failure.
        cancelling.set(true)
        approvalWait?.countDown()
        // Once Connected, nothing is closed here; cleanup on the worker must first send the
        // release over the still-open link.
        if (_state.value !is State.Connected) {
            runCatching { connectingSocket?.close() }
            runCatching { link?.close("用户主动断开") }
        }
        // Enqueue regardless of busy: cleanup() also releases a half-up tunnel
        // left by a prior flow.
        val stopGeneration = generation.get()
        executor.execute {
            // This guard is skipped only when a start() slipped in after this stop, so stop never
            // tears down a flow it did not target.
            if (generation.get() != stopGeneration) return@execute
            val cleanupError = cleanup()
            _state.value = if (cleanupError == null) State.Stopped
                else State.Failed(cleanupError, "cleanup")
            busy.set(false)
        }
    }

    /** Tear down the tunnel and control link. Engine-worker only. Returns a
     *  failure description when the tunnel couldn't be brought down — [tunnel]
     *  then stays set so a later stop() can retry the OS-level cleanup instead
     *  of orphaning a configured TUN device. */
    private fun cleanup(): String? {
        // The health tick is cancelled first so that no checkConnected is queued against a link
        // that is being torn down.
        monitorJob?.cancel(false)
        monitorJob = null
        val activeLink = link
        link = null
        // Best-effort release notice — a silent peer must not block teardown
        // behind the socket write, so a watchdog closes the link if the send
        // is still running after two seconds.
        val timeout = monitor.schedule(Runnable { runCatching { activeLink?.close("释放会话超时") } }, 2, TimeUnit.SECONDS)
        try {
            runCatching { activeLink?.send(mapOf("type" to "release", "session_id" to sessionId)) }
        } finally {
            timeout.cancel(false)
        }
        var cleanupError: String? = null
        // On success, the tunnel and sessionId are cleared. On failure, tunnel stays non-null,
        // which makes start() refuse and lets the next stop() retry down().
        runCatching { tunnel?.down() }
            .onSuccess { tunnel = null; sessionId = "" }
            .onFailure {
                cleanupError = "隧道回收未完成，请再次点击断开：${it.message}"
            }
        runCatching { activeLink?.close("会话结束") }
        // This closes a socket that never became a control link, for example one that failed
        // during the handshake.
        runCatching { connectingSocket?.close() }
        connectingSocket = null
        return cleanupError
    }

    /** Fails the session and tears it down if [sourceLink] is still the active link. */
    private fun failSession(sourceLink: ControlLink?, reason: String) {
        // Runs on the ControlLink callback thread or the worker. A null source means no link was
        // ever established, so there is nothing to fail.
        val source = sourceLink ?: return
        // The state is flipped at once so the UI stops showing Connected before the queued cleanup
        // runs. The flip applies only while this link is current and no user stop is in progress.
        if (link === source && _state.value is State.Connected && !cancelling.get()) {
            _state.value = State.Failed(reason, "connection")
        }
        executor.execute {
            // This identity check makes stale callbacks harmless. If the link closes during
            // approval, runFlow's settle has already nulled link by the time this task runs, so
            // the task skips.
            if (link !== source || cancelling.get()) return@execute
            val cleanupError = cleanup()
            _state.value = State.Failed(
                cleanupError ?: "$reason；请重新借网",
                "connection",
            )
            busy.set(false)
        }
    }

    /**
     * Periodic supervision of an established session: checks the control link
     * and the tunnel's latest peer-handshake timestamp.
     */
    private fun checkConnected() {
        // Only an established session is supervised. A late tick after Failed or Stopped returns
        // here.
        val connected = _state.value as? State.Connected ?: return
        if (cancelling.get()) return
        val activeLink = link
        // The check is done on a local copy so that both the null test and isAlive apply to the
        // same link.
        if (activeLink == null || !activeLink.isAlive) {
            failSession(link, "控制连接已断开")
            return
        }

        // With no tunnel, this yields 0L instead of throwing.
        val handshakeAt = runCatching { tunnel?.handshakeEpochMillis() ?: 0L }
        // A backend that cannot report a timestamp only downgrades the session. It is failed only
        // when a timestamp is read and found stale.
        if (handshakeAt.isFailure) {
            // Control-plane liveness may continue, but data-plane verification is
            // revoked until the backend can provide an authoritative timestamp.
            _state.value = connected.copy(dataPlaneVerified = false)
            return
        }
        if (!HandshakeHealth.fresh(handshakeAt.getOrThrow(), System.currentTimeMillis())) {
            failSession(link, "隧道握手已失效（网络切换、休眠或对端离线）")
            return
        }
        _state.value = connected.copy(dataPlaneVerified = true)
    }

    /**
     * Touched only on the worker: assigned at the end of runFlow and cancelled in cleanup.
     */
    private var monitorJob: ScheduledFuture<*>? = null
    /**
     * Used both for the five-second health tick and for the release watchdog. The tick only
     * enqueues onto the engine executor, so the checks themselves stay serialized with teardown.
     */
    private val monitor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "borrow-health").apply { isDaemon = true }
    }

    /** Only ever called from the engine worker at flow/session end. */
    private fun settle() {
        approvalWait = null
        // A Connected flow that was not cancelled leaves the tunnel and link up, with busy still
        // set. Every other outcome is torn down here.
        if (_state.value !is State.Connected || cancelling.get()) {
            val cleanupError = cleanup()
            // Otherwise the Failed state set by runFlow is kept. Only a clean cancel is reported
            // as Stopped.
            if (cleanupError != null) {
                _state.value = State.Failed(cleanupError, "cleanup")
            } else if (cancelling.get()) {
                _state.value = State.Stopped
            }
            busy.set(false)
        }
    }

    companion object {
        /**
         * Used both as the TCP connect timeout and as the read timeout during the handshake.
         */
        private const val CONNECT_TIMEOUT_MS = 8_000
        /**
         * 3 × 60 × 1000 = 180000 ms. This is the longest runFlow waits for a grant or a refusal.
         */
        private const val APPROVAL_TIMEOUT_MS = 3 * 60 * 1000L
        /**
         * The default dnsServers list in Request.
         */
        const val DEFAULT_DNS_PRIMARY = "223.5.5.5"
        const val DEFAULT_DNS_SECONDARY = "119.29.29.29"
    }

    /**
     * Runs only on the worker. Each step sets stage before it can fail, so the catch reports where
     * the flow stopped. Every exit, whether it returns, throws or succeeds, passes through
     * settle().
     */
    private fun runFlow(request: Request) {
        var stage = "connect"
        var host = request.host
        var port = request.port
        try {
            if (cancelling.get()) throw IllegalStateException("连接已取消")
            if (!addressBookReadable) throw IllegalArgumentException(_addressBookError.value)
            stage = "pair-code"
            // A resolved pair code replaces both host and port; without one, the request's own
            // host and port are used.
            val pairTarget = if (request.pairCode.isNotBlank()) {
                _state.value = State.ResolvingPairCode
                PairDirectory(appContext).resolve(request.pairCode)
            } else null
            host = pairTarget?.host ?: request.host
            port = pairTarget?.port ?: request.port
            val expectedIdentity = addressBook.expectedIdentity(
                request.addressId,
                host,
                port,
                request.pairCode,
            )
            // Priority: identity stored in the address book, then the fingerprint from the pair
            // directory, then the one typed into the request. The latter two are normalized first.
            val effectiveFingerprint = expectedIdentity?.fingerprint
                ?: pairTarget?.fingerprint?.let { AddressBook.normalizeFingerprint(it) }
                ?: request.expectedFingerprint?.let { AddressBook.normalizeFingerprint(it) }
            // This is checked after resolution, so a pair code can supply an address the form left
            // empty. A port of 0 or 70000 is rejected.
            if (host.isBlank() || port !in 1..65535)
                throw IllegalArgumentException("请填写有效的配对码或出借方地址")

            stage = "connect"
            _state.value = State.Connecting(host, port)
            val me = Identity.loadOrCreate(identityFile(), request.deviceName).also { identity = it }
            // The socket is published before connect() so that stop() can close it and abort a
            // blocking connect.
            val socket = Socket().also { connectingSocket = it }
            // This re-check covers a stop() that ran before connectingSocket was set and so found
            // nothing to close.
            if (cancelling.get()) throw IllegalStateException("连接已取消")
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = CONNECT_TIMEOUT_MS
            val framer = Framer(socket)

            stage = "handshake"
            val handshake = Handshake.runInitiator(framer, me, effectiveFingerprint)
            // Compares the authenticated peer key with what the book holds for this address. An
            // exception here ends the flow through the catch with stage "handshake".
            addressBook.verifyPeer(
                request.addressId,
                host,
                port,
                request.pairCode,
                handshake.peer.publicRaw,
            )
            // After the handshake, reads block indefinitely. A silent peer is detected by the
            // health check and the tunnel handshake instead of a read timeout.
            socket.soTimeout = 0 // control link blocks on read; teardown via close()

            // Control messages resolve this latch: a grant, a refusal, an error,
            // a revoke or a closed link.
            val approved = CountDownLatch(1)
            approvalWait = approved
            var grantMessage: Map<String, Any?>? = null
            val failureReason = AtomicReference<String?>(null)

            // The callbacks refer to controlRef, which is assigned before start() lets them run.
            lateinit var controlRef: ControlLink
            fun onMessage(message: Map<String, Any?>) {
                when (message["type"]) {
                    "session_grant" -> {
                        grantMessage = message
                        approved.countDown()
                    }
                    "invite_result" -> {
                        // A WAIT verdict keeps the latch closed. Any other verdict records its
                        // reason and wakes runFlow with no grant.
                        val verdict = InviteOutcome.classifyInviteResult(message)
                        if (verdict.kind != InviteOutcome.Kind.WAIT) {
                            failureReason.set(verdict.reason)
                            approved.countDown()
                        }
                    }
                    "error" -> {
                        failureReason.set(InviteOutcome.classifyError(message).reason)
                        approved.countDown()
                        // error, revoke and close also call failSession. While still waiting, that
                        // task finds link already cleared by settle and skips. After Connected, it
                        // tears down the session.
                        failSession(controlRef, failureReason.get().orEmpty())
                    }
                    "revoke" -> {
                        failureReason.set(message["reason"] as? String ?: "出借方撤销了会话")
                        approved.countDown()
                        failSession(controlRef, failureReason.get().orEmpty())
                    }
                }
            }
            fun onClosed(reason: String) {
                failureReason.set("控制连接断开: $reason")
                approved.countDown()
                failSession(controlRef, failureReason.get().orEmpty())
            }
            controlRef = ControlLink(framer, handshake.channel, handshake.peer, ::onMessage, ::onClosed)
            link = controlRef
            controlRef.start()

            if (cancelling.get()) throw IllegalStateException("连接已取消")
            stage = "invite"
            // A fresh WireGuard key pair for this session; the invite asks only
            // for the requester role.
            val keyPair = KeyPair()
            var invite = mapOf<String, Any?>(
                "type" to "invite",
                "requester_pubkey" to keyPair.publicKey.toBase64(),
                "roles" to listOf("requester"),
                "caps" to listOf("egress:select", "serve:lend", "serve:hotspot", "whoami", "coexist"),
                "note" to request.note,
                // No egress, serve mode or lease is requested.
                "wanted_egress" to null,
                "wanted_serve_mode" to null,
                "control_port" to 0,
                "wanted_lease" to null,
            )
            // The pairing token is added only when the pair directory returned a non-blank one.
            val pairingToken = pairTarget?.token?.takeIf { it.isNotBlank() }
            if (pairingToken != null) invite = invite + mapOf("pairing_token" to pairingToken)
            controlRef.send(invite)
            _state.value = State.WaitingApproval(
                peerName = handshake.peer.name,
                fingerprint = Handshake.fingerprintOf(handshake.peer.publicRaw),
            )

            // A timeout returns with Failed. Teardown happens in settle.
            if (!approved.await(APPROVAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                _state.value = State.Failed("等待出借方批准超时（3 分钟）", stage)
                return
            }
            if (cancelling.get()) throw IllegalStateException("连接已取消")
            // The latch was released without a grant, by a refusal, error, revoke, close or stop.
            // The recorded reason is reported.
            val grant = grantMessage ?: run {
                _state.value = State.Failed(failureReason.get() ?: "借网请求未获批准", stage)
                return
            }
            // This is stored before the liveness check so that a teardown from here still sends a
            // release naming the granted session.
            sessionId = grant["session_id"] as? String ?: ""
            if (!(failureReason.get() == null && controlRef.isAlive))
                throw IllegalStateException(failureReason.get() ?: "控制连接已关闭")

            stage = "tunnel"
            @Suppress("UNCHECKED_CAST")
            val params = grant["params"] as? Map<String, Any?>
                ?: run {
                    _state.value = State.Failed("授权消息里没有 params", stage)
                    return
                }
            val clientTunnelIp = params["client_tunnel_ip"] as? String ?: ""
            val serverPublicKey = params["server_public_key"] as? String ?: ""
            // A blank or missing endpoint host falls back to the host the control connection used.
            val endpointHost = (params["endpoint_host"] as? String).orEmpty().ifBlank { host }
            // The port may arrive as a number or a string. For example, "51820" gives 51820, while
            // "x" or a missing value falls back to the control port.
            val endpointPort = when (val value = params["endpoint_port"]) {
                is Int -> value
                is Long -> value.toInt()
                is String -> value.toIntOrNull() ?: port
                else -> port
            }
            if (clientTunnelIp.isBlank() || serverPublicKey.isBlank()) {
                _state.value = State.Failed("授权参数不完整（缺隧道 IP 或对端公钥）", stage)
                return
            }

            _state.value = State.BringingUp(clientTunnelIp)
            // Only the size of this list is used, for routeCount.
            val routes = RoutePlan.tunnelRoutes(request.routeMode)
            val tunnelConfig = TunnelConfigBuilder.build(
                keyPair,
                clientTunnelIp,
                serverPublicKey,
                endpointHost,
                endpointPort,
                request.dnsServers,
                appContext.packageName,
                request.routeMode,
            )
            // The tunnel is recorded before up() so that cleanup can call down() on a
            // half-configured tunnel if up() throws.
            val newTunnel = WgTunnel(appContext).also { tunnel = it }
            // Bring the tunnel up, then wait up to 30 s for a fresh peer handshake.
            newTunnel.up(tunnelConfig)
            // The deadline uses nanoTime, so it is immune to clock changes; freshness compares
            // against wall time because handshakes are reported in epoch millis. At 200 ms per
            // poll, this allows about 150 checks.
            val handshakeDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (true) {
                val handshakeAt = newTunnel.handshakeEpochMillis()
                if (HandshakeHealth.fresh(handshakeAt, System.currentTimeMillis())) break
                if (cancelling.get()) throw IllegalStateException("连接已取消")
                // A revoke or a closed link during bring-up aborts the wait instead of letting it
                // run out the 30 s.
                if (!(failureReason.get() == null && controlRef.isAlive))
                    throw IllegalStateException(failureReason.get() ?: "控制连接已关闭")
                if (System.nanoTime() >= handshakeDeadline)
                    throw IllegalStateException("隧道握手超时，已停止本次借网，请检查网络后重试")
                Thread.sleep(200)
            }
            if (cancelling.get()) throw IllegalStateException("连接已取消")
            if (!(failureReason.get() == null && controlRef.isAlive))
                throw IllegalStateException(failureReason.get() ?: "控制连接已关闭")
            // A failed address-book write does not undo a working tunnel; it is reported only
            // through addressBookError.
            runCatching {
                addressBook.connected(
                    request.addressId,
                    request.addressLabel,
                    host,
                    port,
                    request.pairCode,
                    handshake.peer.publicRaw,
                    handshake.peer.name,
                )
                _addresses.value = addressBook.list()
                _addressBookError.value = ""
            }.onFailure {
                _addressBookError.value = "隧道已连接，但地址簿保存失败，请检查存储空间"
            }
            _state.value = State.Connected(
                peerName = handshake.peer.name,
                sessionId = grant["session_id"] as? String ?: "",
                clientTunnelIp = clientTunnelIp,
                egressLabel = (params["egress_label"] as? String)
                    ?: (params["egress_id"] as? String).orEmpty(),
                leaseText = grant["lease_text"] as? String ?: "",
                routeMode = request.routeMode,
                routeCount = routes.size,
            )
            // This is scheduled only after Connected is published, so the first check, five
            // seconds later, sees a Connected state.
            monitorJob = monitor.scheduleWithFixedDelay(
                { executor.execute { checkConnected() } },
                5, 5, TimeUnit.SECONDS,
            )
        } catch (e: Exception) {
            // Network exceptions are mapped to user messages; a socket timeout is told apart by
            // whether the handshake stage had been reached.
            val message = when (e) {
                is ConnectException ->
                    "连不上 $host:$port（对方没在跑，或端口不对）"
                is SocketTimeoutException ->
                    if (stage == "handshake") "握手超时" else "连接超时：检查是否与对方在同一个网络"
                is UnknownHostException -> "地址解析失败: $host"
                is NoRouteToHostException ->
                    "没有通往 $host 的路由（可能不在同一网段）"
                is Handshake.HandshakeError ->
                    "握手失败: ${e.message}"
                else -> "${e.javaClass.simpleName}: ${e.message}"
            }
            _state.value = State.Failed(message, stage)
        } finally {
            // Every path ends here: a connected session stays up, anything else
            // is torn down and busy is cleared.
            settle()
        }
    }
}
