/*
 * Draws a rounded red button that asks the model to delete the account, sending either the
 * password or the code, and hands onDeleted to the model as its completion callback.
 */
package app.twg.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Model
import app.twg.R

internal class DeleteAccountButton(
    private val proof: Boolean,
    private val model: Model,
    private val context: Context,
    private val onDeleted: () -> Unit,
    private val byCode: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val code: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            Modifier
                .height(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Red.copy(alpha = if (proof && !model.busy) 1f else .4f))
                .clickable(
                    enabled = proof && !model.busy,
                    onClick = remember(model, context, onDeleted) {
                        { model.deleteAccount(
                            context,
                            password = if (byCode.value) "" else password.value,
                            code = if (byCode.value) code.value.trim() else "",
                            onDone = onDeleted,
                        ) }
                    },
                )
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label switches to the deleting text while the model is busy.
            Text(
                stringResource(if (model.busy) R.string.deleting else R.string.delete_forever),
                color = OnAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}
