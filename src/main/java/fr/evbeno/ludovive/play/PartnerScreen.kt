/*
 * Builds two Compose screens for meeting a partner and settling contact transactions between
 * phones, plus a parser that turns a scanned payload into a six-digit proof code. PartnerScreen
 * pages between recognising the partner by NFC or QR and showing this phone's own QR.
 * IncomingContactScreen gives one page per pending contact, where a scan is checked by contactCode
 * or a code is typed by hand before the contact is confirmed or rejected. Both screens pass scan a
 * method name and a callback, and both call it once more with an empty method and a no-op callback
 * when they leave composition.
 */
package fr.evbeno.ludovive.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ConnectWithoutContact
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * Shared large button: an 80 dp touch target holding a 52 dp gold icon, with the label as the
 * icon's content description.
 */
@Composable
private fun ContactTool(icon: ImageVector, label: String, click: () -> Unit) {
    IconButton(click, Modifier.size(80.dp)) {
        Icon(icon, label, Modifier.size(52.dp), tint = gold)
    }
}

@Composable
fun PartnerScreen(
    access: GameAccess,
    model: GameSnapshot,
    state: PartnerState,
    scan: (String, (String) -> Unit) -> Unit,
    bluetooth: () -> Unit,
    identify: (String) -> Unit,
    close: () -> Unit
) {
    // The Unit key makes this effect run once per visit; onDispose fires only when the screen
    // leaves composition, not on recomposition.
    DisposableEffect(Unit) { onDispose { scan("", {}) } }
    Column(
        Modifier.fillMaxSize().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Tool(Icons.Outlined.Bluetooth, "Activer Bluetooth", onClick = bluetooth)
            Tool(Icons.Outlined.Close, "Fermer la rencontre", onClick = close)
        }
        // Page 0 identifies the partner; page 1 shows this phone's own QR so the partner can scan
        // it.
        Pages(pageCount = 2) { page -> if (page == 0) {
            // A verified partner takes precedence over the suggested candidate; with neither, peer
            // is null and a generic icon replaces the medallion.
            val peer = state.verified ?: state.candidates.suggested
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
                if (peer != null) {
                    Medallion(access, model.theme, "", peer.name, model.people.firstOrNull { it.optString("id") == peer.id }?.optString("photo").orEmpty(), Modifier.size(132.dp), true, peer.id)
                    Text(peer.name, Modifier, ink, 30.sp, textAlign = TextAlign.Center)
                } else Icon(Icons.Outlined.ConnectWithoutContact, null, Modifier.size(96.dp), tint = gold)
                // Branch order matters: ambiguity is checked before the suggestion, so with no
                // verified partner, ambiguous set and a suggestion present, the suggested
                // medallion is shown under "Plusieurs téléphones proches".
                Text(when {
                    state.verified != null -> "Partenaire identifié"
                    state.candidates.ambiguous -> "Plusieurs téléphones proches"
                    peer != null -> "Est-ce votre partenaire ?"
                    else -> "Rapprochez les téléphones"
                }, Modifier, ink, 24.sp, textAlign = TextAlign.Center)
                Text("Présentez le NFC ou le QR pour le reconnaître.", Modifier, ink, 18.sp, textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.Top) {
                    // remember keyed on scan and identify keeps the same click lambda across
                    // recompositions until either callback changes.
                    ContactTool(Icons.Outlined.Nfc, "Identifier par NFC", remember(scan, identify) { { scan("nfc", identify) } })
                    ContactTool(Icons.Outlined.QrCodeScanner, "Identifier par QR", remember(scan, identify) { { scan("qr", identify) } })
                }
                Text(state.message, Modifier, gold, 15.sp, textAlign = TextAlign.Center, maxLines = 3)
            }
        } else Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
            // Falls back to a fixed title when no identity object is held.
            Text(state.identity?.optString("name") ?: "Votre signature", Modifier, ink, 28.sp)
            AsyncImage(state.qr, "Signature temporaire de votre téléphone", Modifier.size(240.dp))
            Text(
                "Présentez ce sceau à votre partenaire",
                Modifier,
                ink,
                22.sp,
                textAlign = TextAlign.Center
            )
        } }
    }
}

/**
 * Accepts two payload shapes and returns the code only if the payload names this session and
 * proof; any other input yields null.
 */
fun contactCode(raw: String, session: String, proofId: String): String? {
    // Both values are escaped so regex metacharacters in them match literally. Example: session
    // "AB12", proofId "p7", raw "ludovive:contact:v1:AB12:p7:042913" returns "042913".
    Regex("^ludovive:contact:v1:${Regex.escape(session)}:${Regex.escape(proofId)}:([0-9]{6})$")
        .matchEntire(raw)?.let { return it.groupValues[1] }
    // The JSON form may carry an uppercase "LUDOVIVE:" prefix (removePrefix is case-sensitive);
    // text that does not parse as a JSON object returns null instead of throwing.
    val json = runCatching { JSONObject(raw.removePrefix("LUDOVIVE:")) }.getOrNull() ?: return null
    val code = json.optString("code")
    // All four checks must hold: type "contact", matching session and proof id, and a code of
    // exactly six digits.
    val ok = json.optString("type") == "contact" && json.optString("sessionCode") == session &&
        json.optString("proofId") == proofId && code.matches(Regex("[0-9]{6}"))
    return code.takeIf { ok }
}

@Composable
fun IncomingContactScreen(
    game: GameSession,
    contacts: List<JSONObject>,
    scan: (String, (String) -> Unit) -> Unit,
    close: () -> Unit
) {
    DisposableEffect(Unit) { onDispose { scan("", {}) } }
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Tool(Icons.Outlined.Close, "Fermer les transactions", onClick = close)
        // One page per pending contact; getOrNull skips a page whose index is no longer in the
        // list.
        Pages(contacts.size) { page ->
            val contact = contacts.getOrNull(page) ?: return@Pages
            // Keyed on the contact id so the typed code and the proof reset when the page shows a
            // different contact; manual has no key and keeps its toggle.
            val code = remember(contact.optString("id")) { mutableStateOf("") }
            val manual = remember { mutableStateOf(false) }
            val proof = remember(contact.optString("id")) { mutableStateOf<String?>(null) }
            Column(Modifier.fillMaxSize().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
                Icon(Icons.Outlined.Handshake, null, Modifier.size(88.dp), tint = gold)
                Text(contact.optString("peerName"), Modifier, ink, 30.sp)
                Text(contact.optString("actionLabel"), Modifier, gold, 24.sp)
                Text(contact.optString("summary"), Modifier, ink, 20.sp, textAlign = TextAlign.Center, maxLines = 5)
                // Once a scan yields a proof, the scan buttons and the manual field are hidden.
                if (proof.value == null) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        listOf("nfc", "qr").forEach { method ->
                            ContactTool(
                                if (method == "nfc") Icons.Outlined.Nfc else Icons.Outlined.QrCodeScanner,
                                if (method == "nfc") "Lire la transaction NFC" else "Scanner la transaction",
                                remember(scan, method, proof, game, contact) { {
                                    // The scanned text is checked against the game's access code
                                    // and this contact's id; a mismatch sets proof to null and
                                    // shows a note.
                                    scan(method) { raw ->
                                        proof.value = contactCode(raw, game.access.code, contact.getString("id"))
                                        if (proof.value == null) game.note("Ce contact ne correspond pas à cette transaction")
                                    }
                                } }
                            )
                        }
                        Tool(Icons.Outlined.Dialpad, "Code de secours", onClick = remember { { manual.value = !manual.value } })
                    }
                }
                // Input is reduced to digits and capped at six, so "12-34 567" becomes "123456".
                if (manual.value && proof.value == null) OutlinedTextField(code.value, remember(code) { { code.value = it.filter(Char::isDigit).take(6) } }, Modifier, label = { Text("Code") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Rejecting reports the contact id and then closes the screen.
                    Tool(Icons.Outlined.Close, "Refuser la transaction", onClick = remember(game, contact, close) { { game.rejectContact(contact.getString("id")); close() } })
                    // Enabled by a scanned proof or a full six-digit typed code; on confirm the
                    // scanned proof is sent in preference to the typed code, then the screen
                    // closes.
                    Tool(
                        Icons.Outlined.CheckCircle,
                        "Accepter la transaction",
                        enabled = proof.value != null || code.value.length == 6,
                        onClick = remember(game, contact, close, proof, code) { { game.confirmContact(contact.getString("id"), proof.value ?: code.value); close() } }
                    )
                }
            }
        }
    }
}
