/*
 * Chooses the body of the call-log screen from the selected tab index and connects the list
 * callbacks to the view model. The caller passes State holders, not plain values. invoke reads
 * each `.value` during composition, so a change in the tab, logs, loading flag, categories or
 * contacts recomposes it. Both branches send CRM edits back through the same
 * `viewModel.updateContactCrmInfo` call.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import www.sbstechnologies.sbscrm.data.entity.CallLogWithLead
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.Contact

// Conteúdo da tela: histórico de chamadas ou lista de contatos, conforme a aba selecionada
class CallLogsScreenContent(
    private val listState: LazyListState,
    private val navController: NavController,
    private val viewModel: CallLogViewModel,
    private val selectedTab: MutableIntState,
    private val logs: State<List<CallLogWithLead>>,
    private val isLoading: State<Boolean>,
    private val categoriesWithStatuses: State<List<CategoryWithStatuses>>,
    private val context: Context,
    private val contacts: State<List<ContactUiModel>>
) {
    /**
     * Takes the padding from the surrounding layout and forwards it unchanged to whichever list is
     * shown. The button's own 16 dp padding is separate from it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Only index 0 shows the call history. Every other value, including negative or
        // out-of-range ones such as 1 or 5, falls into the contacts branch.
        when (selectedTab.intValue) {
            0 -> {
                // Each edit callback is wrapped in remember keyed on `viewModel`, so the same
                // lambda instance is passed down on every recomposition while the view model stays
                // the same. These remember calls sit inside a when branch, so switching tabs drops
                // them and they are rebuilt when the branch comes back.
                CallHistoryList(
                    callLogsWithLeads = logs.value,
                    isLoading = isLoading.value,
                    listState = listState,
                    padding = padding,
                    navController = navController,
                    categoriesWithStatuses = categoriesWithStatuses.value,
                    onUpdateCrmInfo = remember(viewModel) {
                        { contact: Contact, category: String, status: String ->
                            viewModel.updateContactCrmInfo(contact, category, status)
                        }
                    },
                    onUpdateName = remember(viewModel) {
                        { contact: Contact, name: String ->
                            viewModel.updateContactName(contact, name)
                        }
                    }
                )
            }
            else -> {
                // Aba de contatos
                Box(modifier = Modifier.fillMaxSize()) {
                    // Unlike the history list, this list gets no loading flag, no `listState` and
                    // no name-edit callback. Its scroll position is therefore not held by the
                    // shared `listState`.
                    ContactsList(
                        contacts = contacts.value,
                        padding = padding,
                        navController = navController,
                        categoriesWithStatuses = categoriesWithStatuses.value,
                        onUpdateCrmInfo = remember(viewModel) { { contact: Contact, category: String, status: String ->
                            viewModel.updateContactCrmInfo(contact, category, status)
                        } }
                    )

                    // Botão para criar novo contato no sistema de contatos do Android
                    FloatingActionButton(
                        onClick = remember(context) {
                            {
                                // Builds an insert request typed as a contact, which asks the
                                // system to open an app that can create a new contact. No result
                                // is read back here.
                                val intent = Intent(Intent.ACTION_INSERT).apply {
                                    type = ContactsContract.Contacts.CONTENT_TYPE
                                }
                                // Any exception thrown while starting the activity is caught and
                                // ignored, so the tap just does nothing and the user gets no
                                // message.
                                try {
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    // Sem app de contatos
                                }
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(16.dp),
                        containerColor = MaterialTheme.colorScheme.primary
                    ) {
                        // The content description gives screen readers a label for this button,
                        // which shows only an icon.
                        Icon(Icons.Default.Add, contentDescription = "Criar Contato")
                    }
                }
            }
        }
    }
}
