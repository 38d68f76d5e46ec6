/*
 * Renders one saved-address card in Compose: the entry's label, a one-line summary and a row of
 * four text buttons. The constructor takes the entry plus the screen's shared MutableState
 * holders, so each button only writes into that shared state or hands it to fillForm and
 * connectBorrow. The connect button calls fillForm before connectBorrow, and rename and delete
 * only record which entry they target in renameEntry or deleteEntry.
 */
package com.selvevo.borrow.ui

import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvevo.borrow.contacts.SavedAddress
import com.selvevo.borrow.control.BorrowEngine
import com.selvevo.borrow.wg.RoutePlan

// Content of one saved-address card: summary text plus fill / connect / rename / delete actions.
private class BorrowCardContent(
    private val entry: SavedAddress,
    private val canConnect: Boolean,
    private val engine: BorrowEngine,
    private val vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedId: MutableState<String?>,
    private val addressLabel: MutableState<String>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val fingerprint: MutableState<String>,
    private val pairCode: MutableState<String>,
    private val useAddress: MutableState<Boolean>,
    private val inputError: MutableState<String?>,
    private val addressNotice: MutableState<String?>,
    private val routeMode: MutableState<RoutePlan.Mode>,
    private val pendingRequest: MutableState<BorrowEngine.Request?>,
    private val renameEntry: MutableState<SavedAddress?>,
    private val renameLabel: MutableState<String>,
    private val deleteEntry: MutableState<SavedAddress?>
) {
    /**
     * Invoked like a composable function on an instance, so callers write card(scope); everything
     * drawn comes from the constructor fields.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // Lays the card out as a full-width column with 10dp inner padding and 4dp between the
        // title, summary and button row.
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = entry.label,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "${if (entry.pairCode.isBlank()) "${entry.host}:${entry.port}" else "配对码已保存"} · ${
                    if (entry.verified) {
                        "身份已验证 ${entry.fingerprint}"
                    } else {
                        "尚未验证身份"
                    }
                }",
                style = MaterialTheme.typography.bodySmall,
            )
            // Top alignment keeps the four buttons level if one label wraps to a second line.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click lambda is remembered per entry, so it is rebuilt only when a different
                // SavedAddress is shown; it is disabled whenever canConnect is false.
                TextButton(
                    onClick = remember(entry) {
                        {
                            fillForm(
                                selectedId,
                                addressLabel,
                                host,
                                port,
                                fingerprint,
                                pairCode,
                                useAddress,
                                inputError,
                                addressNotice,
                                entry,
                            )
                        }
                    },
                    enabled = canConnect,
                    content = { Text("填入") },
                )
                // Runs fillForm first and then connectBorrow, both with the same state holders,
                // and is gated by canConnect just like the fill button.
                TextButton(
                    onClick = remember(entry, engine, vpnLauncher) {
                        {
                            fillForm(
                                selectedId,
                                addressLabel,
                                host,
                                port,
                                fingerprint,
                                pairCode,
                                useAddress,
                                inputError,
                                addressNotice,
                                entry,
                            )
                            // The request is built at click time, so routeMode.value is the mode
                            // selected when the button is pressed, not when the lambda was
                            // remembered. A blank stored fingerprint becomes null via ifBlank,
                            // while pairCode is passed through even when blank.
                            connectBorrow(
                                engine = engine,
                                vpnLauncher = vpnLauncher,
                                selectedId = selectedId,
                                pendingRequest = pendingRequest,
                                inputError = inputError,
                                request = BorrowEngine.Request(
                                    host = entry.host,
                                    port = entry.port,
                                    expectedFingerprint = entry.fingerprint
                                        .ifBlank { null },
                                    pairCode = entry.pairCode,
                                    addressId = entry.id,
                                    addressLabel = entry.label,
                                    routeMode = routeMode.value,
                                ),
                            )
                        }
                    },
                    enabled = canConnect,
                    content = { Text("连接") },
                )
                // Rename has no enabled flag, so it stays clickable even when canConnect is false.
                TextButton(
                    onClick = remember(entry) {
                        {
                            // Both the entry and its current label are written so the rename state
                            // starts from the existing name rather than leftover text from an
                            // earlier rename.
                            renameEntry.value = entry
                            renameLabel.value = entry.label
                        }
                    },
                    content = { Text("重命名") },
                )
                // Delete only stores the entry in deleteEntry and does not remove anything itself;
                // like rename, it is never disabled.
                TextButton(
                    onClick = remember(entry) { { deleteEntry.value = entry } },
                    content = { Text("删除") },
                )
            }
        }
    }
}

// 用地址簿条目回填卡片共享的输入状态。
private fun fillForm(
    selectedId: MutableState<String?>,
    addressLabel: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    fingerprint: MutableState<String>,
    pairCode: MutableState<String>,
    useAddress: MutableState<Boolean>,
    inputError: MutableState<String?>,
    addressNotice: MutableState<String?>,
    entry: SavedAddress,
) {
    selectedId.value = entry.id
    addressLabel.value = entry.label
    host.value = entry.host
    port.value = entry.port.toString()
    fingerprint.value = entry.fingerprint
    pairCode.value = entry.pairCode
    useAddress.value = entry.pairCode.isBlank()
    inputError.value = ""
    addressNotice.value = "已填入「${entry.label}」"
}

// 先把请求存入地址簿，再按需申请 VPN 权限后启动。
private fun connectBorrow(
    engine: BorrowEngine,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    selectedId: MutableState<String?>,
    pendingRequest: MutableState<BorrowEngine.Request?>,
    inputError: MutableState<String?>,
    request: BorrowEngine.Request,
) {
    runCatching {
        val saved = engine.saveAddress(request)
        selectedId.value = saved.id
        val remembered = request.copy(addressId = saved.id)
        val permissionIntent = VpnService.prepare(engine.contextForVpn())
        if (permissionIntent == null) {
            engine.start(remembered)
        } else {
            pendingRequest.value = remembered
            vpnLauncher.launch(permissionIntent)
        }
    }.onFailure { error ->
        inputError.value = error.message ?: "无法保存连接信息"
    }
}
