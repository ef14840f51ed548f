package com.weltabex.oa.management

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weltabex.oa.auth.AccountScreen
import com.weltabex.oa.auth.AppNavigationStore
import com.weltabex.oa.auth.AppRole
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.punch.PunchVisit
import com.weltabex.oa.repair.InventoryApi
import com.weltabex.oa.repair.InventoryScreen
import com.weltabex.oa.repair.InventoryTabs
import com.weltabex.oa.repair.NewRepairSheet
import com.weltabex.oa.repair.RepairVideoApi
import com.weltabex.oa.todos.TodoState
import kotlinx.coroutines.CoroutineScope

/**
 * Padded body of the management scaffold: picks the panel that matches the current
 * navigation state (new repair sheet, summary, account, todos, tickets, sheet detail,
 * visit detail, report detail or the saved tab content) and lays it out.
 */
@Composable
internal fun managementContentBody(data: BootstrapData, session: AuthSession, showNewRepair: MutableState<Boolean>, selectedTicket: MutableState<String?>, showSummary: MutableState<Boolean>, store: ManagementReadStore, dateKey: MutableState<String>, selectedVisitId: MutableState<String?>, selectedReport: MutableState<String?>, currentTab: MutableState<String>, todoFilter: MutableState<String>, store1: AppNavigationStore, onLogout: () -> Unit, onAccountEvent: (Any?, Any?, Any?) -> Unit, onAccountSecond: (Any?, Any?) -> Unit, holder: SaveableStateHolder, source: ManagementSource, scope: CoroutineScope, week: ManagementWeek?, refreshCount: MutableIntState, filterDate: MutableState<String>, filterStatus: MutableState<String>, filterOwner: MutableState<String>, todoState: TodoState, inventoryTab: MutableState<Boolean>, recordMessage: MutableState<String?>, loading: MutableState<Boolean>, draftText: MutableState<String?>, pendingAction: MutableState<String?>, pendingTarget: MutableState<String?>, padding: PaddingValues): kotlin.Unit {
    // Consuming the scaffold padding as insets keeps nested content from applying the same
    // system-bar insets a second time.
    Box(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding), contentAlignment = Alignment.TopStart) {
        // Branch order sets priority: the new repair sheet hides everything else, then the
        // summary, then the tab content.
        if (showNewRepair.value) {
            NewRepairSheet(
                data = data,
                currentUser = session.user,
                visits = emptyList<PunchVisit>(),
                onDismiss = remember(showNewRepair) {
                    { dismissNewRepair(showNewRepair) }
                },
                onSubmit = remember(session, data, showNewRepair, selectedTicket) {
                    newRepairSubmitter(session, data, showNewRepair, selectedTicket, refreshCount)
                },
                videoApi = remember(session) {
                    RepairVideoApi(session)
                }, inventoryApi = remember(session) {
                InventoryApi(session)
            })
        } else if (showSummary.value) {
            // This is registered only while the summary is showing, so system back closes the
            // summary instead of leaving the screen.
            BackHandler(onBack = remember(showSummary) {
                { closeSummary(showSummary) }
            })
            LazyColumn(
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = remember(
                    store, dateKey, showSummary, selectedVisitId, selectedReport, selectedTicket, currentTab, todoFilter, store1
                ) {
                    { listScope: LazyListScope ->
                        summaryItems(
                            store, filterDate, filterStatus, filterOwner, refreshCount, dateKey, showSummary, selectedVisitId, selectedReport, selectedTicket, currentTab, todoFilter, store1, listScope
                        )
                    }
                }
            )
        } else {
            when {
                currentTab.value == "ACCOUNT" -> {
                    AccountScreen(Modifier, session, onLogout, onAccountEvent, onAccountSecond)
                }

                currentTab.value == "TODOS" -> {
                    holder.SaveableStateProvider("TODOS") {
                        TodosTab(todoState, session, todoFilter)
                    }
                }

                // TICKETS shows the list only with no ticket selected. Otherwise it falls through
                // to the ticket detail branch below.
                currentTab.value == "TICKETS" && selectedTicket.value == null -> {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        InventoryTabs(
                            selectedIndex = if (inventoryTab.value) 1 else 0,
                            managerMode = true,
                            onSelect = remember(inventoryTab) {
                                { index: Int -> selectInventoryTab(inventoryTab, index) }
                            }
                        )
                        // Inventory does not depend on the week data, so it shows even while the
                        // week is missing or loading.
                        if (inventoryTab.value) {
                            // Inside the Column, weight(1f) gives the panel the height left under
                            // the tab row.
                            InventoryScreen(modifier = Modifier.weight(1f), session = session, user = session.user)
                        } else if (week != null) {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                ManagementSheets(
                                    week = week,
                                    date = dateKey.value,
                                    onDate = remember(dateKey) {
                                        { value: String -> changeSheetDate(dateKey, value) }
                                    },
                                    onRefresh = remember {
                                        { refreshSheets(refreshCount) }
                                    },
                                    error = recordMessage.value,
                                    onOpenRecord = remember(selectedTicket) {
                                        { value: String -> openSheetTicket(selectedTicket, value) }
                                    },
                                    // Only managers may start a new repair from the sheets list
                                    onManageRepair = if (session.user.role == AppRole.MANAGER) {
                                        remember(showNewRepair) {
                                            { openNewRepair(showNewRepair) }
                                        }
                                    } else {
                                        null
                                    }
                                )
                            }
                        } else if (loading.value) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else {
                            // When no message was recorded, a fixed fallback text is shown.
                            AdminFailure(
                                message = recordMessage.value ?: "\u6682\u672a\u53d6\u5f97\u8bb0\u5f55",
                                onRetry = remember {
                                    { retryTickets(refreshCount) }
                                }
                            )
                        }
                    }
                }

                selectedTicket.value != null -> {
                    ManagementSheetDetail(
                        selectedTicket.value!!,
                        source,
                        remember(selectedTicket) {
                            { closeTicket(selectedTicket) }
                        },
                        remember {
                            { value: String -> updateTicketDraft(draftText, value) }
                        },
                        remember(scope, source) {
                            { value: String -> submitTicketAction(scope, source, pendingAction, pendingTarget, value) }
                        },
                        refreshCount.intValue
                    )
                }

                // The full-screen spinner appears only before any week has loaded. With a week
                // present, the content below keeps rendering.
                loading.value && week == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AdminTeal)
                    }
                }

                else -> {
                    // With no week, loading has ended without data, so a retry panel is shown.
                    if (week == null) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            AdminFailure(
                                message = recordMessage.value ?: "\u6682\u672a\u53d6\u5f97\u8bb0\u5f55",
                                onRetry = remember {
                                    { retryWeek(refreshCount) }
                                }
                            )
                        }
                    } else if (selectedVisitId.value != null) {
                        // The selected visit may no longer be in the loaded week if it was deleted
                        // or the date changed. A null result leads to the placeholder below.
                        val visit = week.visits.firstOrNull {
                            it.visit.id == selectedVisitId.value
                        }

                        if (visit != null) {
                            ManagementVisitDetail(
                                item = visit,
                                source = source,
                                onBack = remember(selectedVisitId) {
                                    { closeVisit(selectedVisitId) }
                                },
                                onDraftChange = remember {
                                    { value: String -> updateVisitDraft(draftText, value) }
                                },
                                onSubmit = remember(selectedTicket) {
                                    { value: String -> openVisitTicket(selectedTicket, value) }
                                }
                            )
                        } else {
                            // Back from the placeholder clears the stale selection instead of
                            // leaving the screen.
                            BackHandler(onBack = remember(selectedVisitId) {
                                { backFromMissingVisit(selectedVisitId) }
                            })
                            Column(modifier = Modifier.padding(18.dp)) {
                                AdminBack(title = "\u6253\u5361\u8be6\u60c5", onBack = remember(selectedVisitId) {
                                    { closeMissingVisit(selectedVisitId) }
                                })
                                AdminEmpty("\u8be5\u8bb0\u5f55\u5df2\u5220\u9664\u6216\u4e0d\u5728\u5f53\u524d\u65e5\u671f\u8303\u56f4")
                            }
                        }
                    } else if (selectedReport.value != null) {
                        ManagementReportDetail(
                            week = week,
                            date = dateKey.value,
                            staff = selectedReport.value!!,
                            onBack = remember(selectedReport) {
                                { closeReport(selectedReport) }
                            },
                            onDate = remember(dateKey) {
                                { value: String -> changeReportDate(dateKey, value) }
                            }
                        )
                    } else {
                        // Keying saved state by the tab name lets each tab keep its own state,
                        // such as scroll position, when switching between tabs.
                        holder.SaveableStateProvider(currentTab.value) {
                            ManagementTabContent(
                                week, dateKey, selectedVisitId, selectedReport, selectedTicket, inventoryTab, currentTab, refreshCount, recordMessage
                            )
                        }
                    }
                }
            }
        }
    }
}
