/*
 * Renders the borrower-side screen. It collects the engine's connection state, saved addresses and
 * address-book error as Compose state, and keeps every form field in local remembered state.
 * makeRequest validates the input into a BorrowEngine.Request. connect then saves it to the
 * address book, asks for VPN consent through an activity-result launcher when the system needs it,
 * and only after that starts the engine. The busy and canConnect flags, derived from the engine
 * state, gate the editing controls, while rename and delete run through confirmation dialogs
 * driven by two nullable entry variables.
 */
package com.selvevo.borrow.ui

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.selvevo.borrow.contacts.SavedAddress
import com.selvevo.borrow.control.BorrowEngine
import com.selvevo.borrow.wg.RoutePlan

// 启动入口：借用方主界面。
class MainActivity : ComponentActivity() {
    private val viewModel: BorrowViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { BorrowScreen(viewModel.engine) } }
    }
}

@Composable
fun BorrowScreen(engine: BorrowEngine) {
    // Each collectAsState recomposes the screen when the engine emits. The form state below is
    // local and lives only while this composable stays in the composition, since it uses remember
    // rather than rememberSaveable.
    val state by engine.state.collectAsState()
    val addresses by engine.addresses.collectAsState()
    val addressBookError by engine.addressBookError.collectAsState()

    var address by remember { mutableStateOf("") }
    // The port is kept as text so partial edits can be shown; "45900" is the value the New button
    // restores and the fallback makeRequest uses in pair-code mode.
    var port by remember { mutableStateOf("45900") }
    var fingerprint by remember { mutableStateOf("") }
    var pairingInput by remember { mutableStateOf("") }
    // False means pair-code mode. Only one of the two input groups is shown and sent at a time.
    var useAddress by remember { mutableStateOf(false) }
    var inputError by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // Id of the address-book entry the form currently mirrors; null means the next request carries
    // no addressId.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var addressNotice by remember { mutableStateOf("") }
    // A non-null value opens the rename dialog for that entry, and deletingAddress below works the
    // same way for the delete dialog.
    var editingAddress by remember { mutableStateOf<SavedAddress?>(null) }
    var renameLabel by remember { mutableStateOf("") }
    var deletingAddress by remember { mutableStateOf<SavedAddress?>(null) }

    // 路由模式默认只借公网。
    var routeMode by remember { mutableStateOf(RoutePlan.Mode.PUBLIC_ONLY) }

    // 等待 VPN 授权结果时暂存的启动请求。
    var pendingStart by remember { mutableStateOf<BorrowEngine.Request?>(null) }

    // The callback reads and clears pendingStart before checking the result, so a denied or
    // cancelled consent dialog drops the request instead of leaving it for a later result.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val request = pendingStart
        pendingStart = null
        if (result.resultCode == Activity.RESULT_OK && request != null) {
            engine.start(request)
        }
    }

    // Computed once per composition lifetime. If reading the identity throws, the placeholder text
    // is shown instead of crashing the screen.
    val identityFingerprint = remember {
        runCatching { engine.currentIdentity().fingerprint }.getOrElse { "不可用" }
    }

    // The four in-progress states count as busy. Because Connected is excluded separately,
    // canConnect is true only in Idle, Failed and Stopped.
    val busy = state is BorrowEngine.State.ResolvingPairCode ||
        state is BorrowEngine.State.Connecting ||
        state is BorrowEngine.State.WaitingApproval ||
        state is BorrowEngine.State.BringingUp
    val canConnect = !busy && state !is BorrowEngine.State.Connected

    // 用地址簿条目回填输入框。
    fun fill(entry: SavedAddress) {
        selectedId = entry.id
        label = entry.label
        address = entry.host
        port = entry.port.toString()
        fingerprint = entry.fingerprint
        pairingInput = entry.pairCode
        // An entry with a pair code opens in pair-code mode, and one with a blank code switches to
        // address mode.
        useAddress = entry.pairCode.isBlank()
        inputError = ""
        addressNotice = "已填入「${entry.label}」"
    }

    // 校验输入并组装请求；不合法时写入 inputError 并返回 null。
    fun makeRequest(): BorrowEngine.Request? {
        val portValue = port.toIntOrNull()
        // The port check applies only in address mode. The port field accepts digits only, so
        // toIntOrNull gives null just when the field is empty or too large for Int; "0" or "70000"
        // parse but fail the 1..65535 range.
        if (useAddress && (address.isBlank() || portValue == null || portValue !in 1..65535)) {
            inputError = "请填写有效的出借方地址和端口"
            return null
        }
        if (!useAddress && pairingInput.isBlank()) {
            inputError = "请输入出借方提供的配对码"
            return null
        }
        // Fields that don't belong to the active mode are sent blank. In pair-code mode an empty
        // port field becomes 45900, and a blank fingerprint becomes null rather than an empty
        // string.
        return BorrowEngine.Request(
            host = if (useAddress) address.trim() else "",
            port = portValue ?: 45900,
            expectedFingerprint = fingerprint.trim().takeIf { it.isNotBlank() },
            pairCode = if (!useAddress) pairingInput.trim() else "",
            addressId = selectedId,
            addressLabel = label.trim(),
            routeMode = routeMode,
        )
    }

    // 先把请求存入地址簿，再按需申请 VPN 权限后启动。
    fun connect(request: BorrowEngine.Request) {
        // Saving happens before permission is requested, so the entry stays in the address book
        // even if the user declines VPN consent. Any exception from save, prepare or start ends up
        // in inputError.
        runCatching {
            val saved = engine.saveAddress(request)
            selectedId = saved.id
            // The copy carries the saved id, so the started session is tied to that entry even
            // when the start is deferred through pendingStart.
            val remembered = request.copy(addressId = saved.id)
            // VpnService.prepare returns null when this app already holds VPN consent, which lets
            // start run at once. Otherwise the returned intent shows the system dialog, and the
            // launcher callback resumes the start.
            val permissionIntent = VpnService.prepare(engine.contextForVpn())
            if (permissionIntent == null) {
                engine.start(remembered)
            } else {
                pendingStart = remembered
                vpnPermissionLauncher.launch(permissionIntent)
            }
        }.onFailure { error ->
            inputError = error.message ?: "无法保存连接信息"
        }
    }

    // Null when nothing is selected or the selected id is no longer in the collected list, for
    // example right after a delete.
    val selectedAddress = addresses.firstOrNull { it.id == selectedId }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("P2P 借网（手机做借用方）", style = MaterialTheme.typography.titleLarge)
        // Monospace keeps the fingerprint's characters evenly spaced for comparison with the other
        // device.
        Text("本机指纹 $identityFingerprint", style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)

        // Editing the label clears the filled/saved notice, since that notice no longer describes
        // the form.
        OutlinedTextField(
            value = label,
            onValueChange = {
                label = it
                addressNotice = ""
            },
            label = { Text("标签") },
            placeholder = { Text("名称") },
            enabled = canConnect,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Every edit of the pair-code field clears inputError; the address fields below do not.
        if (!useAddress) {
            OutlinedTextField(
                value = pairingInput,
                onValueChange = {
                    pairingInput = it
                    inputError = ""
                },
                label = { Text("配对码") },
                placeholder = { Text("向出借方获取") },
                enabled = canConnect,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text("普通码需要对方接受；免审批码由对方自动处理。", style = MaterialTheme.typography.bodySmall)
        }
        // The button text names the mode it switches to, not the current one. Toggling keeps the
        // hidden fields' values.
        OutlinedButton(
            onClick = {
                useAddress = !useAddress
                inputError = ""
            },
            enabled = canConnect,
        ) { Text(if (useAddress) "使用配对码" else "使用地址连接") }

        if (useAddress) {
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                label = { Text("出借方地址") },
                placeholder = { Text("IP 或设备名") },
                enabled = canConnect,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Non-digit characters are dropped as they are typed, which limits the toIntOrNull
            // failure in makeRequest to empty or overflowing input.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit) },
                label = { Text("端口") },
                enabled = canConnect,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // 已验证条目的指纹只读。
            OutlinedTextField(
                value = fingerprint,
                onValueChange = { fingerprint = it },
                label = { Text("出借方指纹") },
                placeholder = { Text("可选") },
                enabled = canConnect,
                readOnly = selectedAddress != null && selectedAddress.verified,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown under the same condition that makes the fingerprint field read-only.
            if (selectedAddress != null && selectedAddress.verified) {
                Text("已验证身份已固定；更换设备请先新建地址。", style = MaterialTheme.typography.bodySmall)
            }
        }

        if (inputError.isNotBlank()) {
            Text(inputError, color = MaterialTheme.colorScheme.error)
        }

        // Unlike the form fields, the picker stays enabled while Connected. It only changes
        // routeMode for the next request.
        RouteModePicker(mode = routeMode, enabled = !busy) { routeMode = it }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // makeRequest returns null and sets inputError on invalid input, so connect runs only
            // for a valid request.
            Button(
                onClick = { makeRequest()?.let { connect(it) } },
                enabled = canConnect,
            ) { Text("借网") }
            // Disconnect is never disabled, so a busy or connected session can always be stopped.
            OutlinedButton(
                onClick = { engine.stop() },
            ) { Text("断开") }
        }

        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        StatusCard(state)

        // This error comes from the engine and is shown apart from inputError, which only this
        // screen writes.
        if (addressBookError.isNotBlank()) {
            Text(addressBookError, color = MaterialTheme.colorScheme.error)
        }

        // 地址簿
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("地址簿 · ${addresses.size}", style = MaterialTheme.typography.titleMedium)
                Text(
                    "点「借网」会先记住输入；连接成功后固定对方身份。配对码过期或被撤销时仍需向对方获取新码。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Runs the same validation and save as connect, but never asks for VPN consent
                    // or starts the engine.
                    OutlinedButton(
                        onClick = {
                            val request = makeRequest()
                            if (request != null) {
                                runCatching {
                                    val saved = engine.saveAddress(request)
                                    selectedId = saved.id
                                    addressNotice = "已保存「${saved.label}」"
                                    inputError = ""
                                }.onFailure { error ->
                                    inputError = error.message ?: "保存失败"
                                }
                            }
                        },
                        enabled = canConnect,
                    ) { Text("保存") }
                    // Clears the form and the selection so the next save carries no addressId.
                    // useAddress and routeMode are left unchanged.
                    TextButton(
                        onClick = {
                            selectedId = null
                            label = ""
                            address = ""
                            port = "45900"
                            fingerprint = ""
                            pairingInput = ""
                            inputError = ""
                            addressNotice = "请输入新的连接信息"
                        },
                        enabled = canConnect,
                    ) { Text("新建") }
                }
                if (addressNotice.isNotBlank()) {
                    Text(addressNotice, style = MaterialTheme.typography.bodySmall)
                }
                if (addresses.isEmpty()) {
                    Text("还没有保存的地址", style = MaterialTheme.typography.bodyMedium)
                }
                // Each saved entry gets its own card. Every action is disabled while canConnect is
                // false, so the selection can't change under an active or pending session.
                addresses.forEach { entry ->
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = selectedId == entry.id,
                                    onClick = { fill(entry) },
                                    enabled = canConnect,
                                )
                                Text(entry.label)
                            }
                            Row {
                                // fill writes the Compose state synchronously, so makeRequest in
                                // the same click already reads the entry's values.
                                TextButton(
                                    onClick = {
                                        fill(entry)
                                        makeRequest()?.let { connect(it) }
                                    },
                                    enabled = canConnect,
                                ) { Text("借网") }
                                TextButton(
                                    onClick = { editingAddress = entry; renameLabel = entry.label },
                                    enabled = canConnect,
                                ) { Text("改名") }
                                TextButton(
                                    onClick = { deletingAddress = entry },
                                    enabled = canConnect,
                                ) { Text("删除") }
                            }
                        }
                    }
                }
                // Shown only while Connected, which is when the list actions above are disabled.
                if (state is BorrowEngine.State.Connected) {
                    Text("切换地址前请先断开当前借网。", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // On failure the dialog stays open, and the error goes to inputError on the main screen rather
    // than inside the dialog.
    editingAddress?.let { entry ->
        AlertDialog(
            onDismissRequest = { editingAddress = null },
            title = { Text("改名") },
            text = {
                OutlinedTextField(
                    value = renameLabel,
                    onValueChange = { renameLabel = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        engine.renameAddress(entry.id, renameLabel)
                        editingAddress = null
                        if (selectedId == entry.id) {
                            // Keeps the form label in step with the renamed entry, trimmed the
                            // same way makeRequest trims it.
                            label = renameLabel.trim()
                        }
                    }.onFailure { error ->
                        inputError = error.message ?: "改名失败"
                    }
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { editingAddress = null }) { Text("取消") }
            },
        )
    }

    deletingAddress?.let { entry ->
        AlertDialog(
            onDismissRequest = { deletingAddress = null },
            title = { Text("删除「${entry.label}」？") },
            text = { Text("此操作无法撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        engine.deleteAddress(entry.id)
                        deletingAddress = null
                        // Only the selection and fingerprint are cleared. The other fields keep
                        // the deleted entry's values, so a later connect saves them without an
                        // addressId.
                        if (selectedId == entry.id) {
                            selectedId = null
                            fingerprint = ""
                        }
                    }.onFailure { error ->
                        inputError = error.message ?: "删除失败"
                    }
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deletingAddress = null }) { Text("取消") }
            },
        )
    }
}

@Composable
private fun RouteModePicker(
    mode: RoutePlan.Mode,
    enabled: Boolean,
    onModeChange: (RoutePlan.Mode) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("路由模式", style = MaterialTheme.typography.titleSmall)
            // entries lists every Mode in declaration order. The when below is an exhaustive
            // expression, so a new Mode won't compile until it gets a label here.
            RoutePlan.Mode.entries.forEach { candidate ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = candidate == mode,
                            enabled = enabled,
                            onClick = { onModeChange(candidate) },
                        )
                        .padding(vertical = 2.dp),
                ) {
                    // onClick is null, so the radio only shows the selection. The selectable
                    // modifier on the row handles clicks across the whole row and respects
                    // enabled.
                    RadioButton(selected = candidate == mode, onClick = null, enabled = enabled)
                    Text(
                        when (candidate) {
                            RoutePlan.Mode.PUBLIC_ONLY -> "只借公网（保留校园私网直连）"
                            RoutePlan.Mode.FULL -> "全量接管（所有 IPv4 都走借网）"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Text(
                "借网时请关闭移动数据：默认网络若切到蜂窝，校园私网的出借方地址就不可达了。",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF8A6D00),
            )
        }
    }
}

@Composable
private fun StatusCard(state: BorrowEngine.State) {
    // Each state maps to a headline, a detail text and an accent colour, destructured from the
    // Triple. In BringingUp, a null tunnel IP is shown as a pending placeholder.
    val (headline, detail, color) = when (state) {
        is BorrowEngine.State.Idle -> Triple(
            "未连接",
            "输入配对码后点「借网」",
            Color.Gray,
        )

        is BorrowEngine.State.ResolvingPairCode -> Triple(
            "查询配对码",
            "正在获取出借方的连接信息",
            Color(0xFF1976D2),
        )

        is BorrowEngine.State.Connecting -> Triple(
            "连接中",
            "正在连 ${state.host}:${state.port}",
            Color(0xFF1976D2),
        )

        is BorrowEngine.State.WaitingApproval -> Triple(
            "等待对方批准",
            "对方：${state.peerName}\n指纹：${state.fingerprint}\n请在出借方机器上点「批准」",
            Color(0xFFF57C00),
        )

        is BorrowEngine.State.BringingUp -> Triple(
            "正在建隧道",
            "隧道内网地址 ${state.clientTunnelIp ?: "分配中"}",
            Color(0xFF1976D2),
        )

        is BorrowEngine.State.Connected -> {
            val modeText = when (state.routeMode) {
                RoutePlan.Mode.PUBLIC_ONLY -> "只借公网（私网留在原路）"
                RoutePlan.Mode.FULL -> "全量接管"
            }
            // The headline and colour both follow dataPlaneVerified. Blank egress and lease labels
            // are replaced by fallback text before the lines are joined with newlines.
            Triple(
                if (state.dataPlaneVerified) "隧道已连接" else "隧道状态待确认",
                listOf(
                    "对方：${state.peerName}",
                    "会话：${state.sessionId}",
                    "隧道地址：${state.clientTunnelIp}",
                    "出口：${state.egressLabel.ifBlank { "默认出口" }}",
                    "租期：${state.leaseText.ifBlank { "由对方决定" }}",
                    "路由：$modeText（${state.routeCount} 段）",
                    "公网出口尚未验证，请确认应用实际能访问网络。",
                ).joinToString("\n"),
                if (state.dataPlaneVerified) Color(0xFF388E3C)
                else Color(0xFFF57C00),
            )
        }

        is BorrowEngine.State.Failed -> Triple(
            "失败（${state.stage}）",
            state.reason,
            Color(0xFFD32F2F),
        )

        is BorrowEngine.State.Stopped -> Triple(
            "已断开",
            "本机隧道已停止；对端不可达时由其过期机制回收",
            Color.Gray,
        )
    }
    // The card background reuses the state colour at 10% alpha, so headline and background share
    // one hue.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f)),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(headline, color = color, style = MaterialTheme.typography.titleMedium)
            // Monospace keeps hosts, fingerprints and session ids in the multi-line detail easy to
            // read character by character.
            Text(detail, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
        }
    }
}
