package com.weltabex.oa.todos;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.text.StringsKt;

public final class TodoHistoryItem implements Function4 {
    final List<Integer> items;
    final TodoItem tInlined;
    final TodoState stateInlined;
    final MutableState<String> previewDelegateInlined;

    public TodoHistoryItem(List<Integer> items, TodoItem tInlined, TodoState stateInlined,
            MutableState<String> previewDelegateInlined) {
        this.items = items;
        this.tInlined = tInlined;
        this.stateInlined = stateInlined;
        this.previewDelegateInlined = previewDelegateInlined;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Scope stability is checked only when the caller has not already reported it: 4 means
        // changed, 2 means unchanged.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Index is handled the same way: 32 if changed, 16 if not.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // 146 is the pattern for scope and index both unchanged. For example, a changed index
        // gives 2|32 = 34, and 34 & 0x93 = 2, which is not 146, so the row recomposes.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Throws if the row position or the history index it maps to is out of range.
            int historyIndex = ((Number) items.get(index)).intValue();
            composer.startReplaceGroup(-1352130586);
            ComposerKt.sourceInformation(composer, "CN(i)*246@24803L1789:TodoScreen.kt#4gyha3");
            TodoHistory history = tInlined.getHistory().get(historyIndex);
            ComposerKt.sourceInformationMarkerStart(composer, 1341605231,
                    "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo");
            Modifier modifier = Modifier.Companion_2;
            MeasurePolicy measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(),
                    Alignment.Companion_2.getStart(), composer, 0);
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143,
                    "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh");
            int compositeKeyHash = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0));
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            Modifier materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier);
            Function0<ComposeUiNode> nodeFactory = ComposeUiNode.Companion_2.getConstructor();
            ComposerKt.sourceInformationMarkerStart(composer, -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp");
            if (!(composer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            // The first insertion builds a fresh node. Later passes reuse the node already at this
            // position.
            if (composer.getInserting()) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            // Each setter writes only when its value differs from the last one. The composite key
            // hash is written only when the node is created.
            Composer updater = Updater.constructor_impl(composer);
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
            Updater.set_impl_2(updater, localMap, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
            Updater.init_impl_2(updater, compositeKeyHash, ComposeUiNode.Companion_2.getSetCompositeKeyHash());
            Updater.reconcile_impl(updater, ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion());
            Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion_2.getSetModifier());
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo");
            ComposerKt.sourceInformationMarkerStart(composer, -143366979,
                    "C247@24831L258,248@25173L11,248@25110L92:TodoScreen.kt#4gyha3");
            String actor = history.getActor();
            String action = history.getAction();
            String actionLabel;
            // action must be non-null, because a Java string switch throws on null. Any action not
            // listed here, including unknown ones, gets the default label.
            switch (action) {
                case "completed":
                    actionLabel = "完成任务";
                    break;
                case "progress":
                    actionLabel = "更新进展";
                    break;
                case "viewed":
                    actionLabel = "已查看";
                    break;
                case "updated":
                    // A missing reassigned flag reads as false, which selects the plain-edit
                    // label.
                    actionLabel = history.getSnapshot().optBoolean("reassigned") ? "改派待办" : "修改待办";
                    break;
                case "claimed":
                    actionLabel = "领取任务";
                    break;
                case "created":
                    actionLabel = "派发待办";
                    break;
                default:
                    actionLabel = "取消待办";
                    break;
            }
            TextKt.Text_Nvy7gAk(actor + " · " + actionLabel, null, 0L, null, TextUnitKt.getSp(13), null,
                    FontWeight.Companion.getSemiBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    1597440, 0, 262062);
            String time = TodoScreenKt.formatTodoTime(history.getTime());
            long timeSize = TextUnitKt.getSp(11);
            TextKt.Text_Nvy7gAk(time, null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU(),
                    null, timeSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 24576, 0,
                    262122);
            // Missing snapshot keys read as empty strings, so this line may show only the
            // separators.
            if (CollectionsKt.listOf("created", "updated").contains(history.getAction())) {
                // Each branch opens exactly one replace group, even one that emits nothing. This
                // keeps the group structure the same shape across recompositions. The matching end
                // follows the if.
                composer.startReplaceGroup(-142983789);
                ComposerKt.sourceInformation(composer, "249@25421L11,249@25266L184");
                String internalText = history.getSnapshot().optString("assignee") + " · "
                        + history.getSnapshot().optString("planned_date") + " · "
                        + history.getSnapshot().optString("title");
                long internalSize = TextUnitKt.getSp(12);
                TextKt.Text_Nvy7gAk(internalText, null,
                        MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                        .getOnSurfaceVariant_0d7_KjU(), null, internalSize, null, null, null, 0L, null, null, 0L, 0,
                        false, 0, 0, null, null, composer, 24576, 0, 262122);
            } else {
                composer.startReplaceGroup(-168054357);
            }
            composer.endReplaceGroup();
            if ("progress".equals(history.getAction())) {
                composer.startReplaceGroup(-142756063);
                ComposerKt.sourceInformation(composer, "250@25496L87");
                // The progress note is shown even when it is blank or missing.
                String progressNote = history.getSnapshot().optString("progress_note");
                TextKt.Text_Nvy7gAk(progressNote,
                        PaddingKt.padding_qDBjuR0$default(Modifier.Companion_2, 0.0F, Dp.constructor_impl(6.0F), 0.0F,
                        0.0F, 13, null), 0L, null, 0L, null, null, null, 0L, null, null, TextUnitKt.getSp(23), 0, false,
                        0, 0, null, null, composer, 48, 48, 260092);
                // The coordination tag appears only on progress entries whose needs_coordination
                // is true.
                if (history.getSnapshot().optBoolean("needs_coordination")) {
                    composer.startReplaceGroup(-142625398);
                    ComposerKt.sourceInformation(composer, "250@25678L11,250@25631L65");
                    long coordinationSize = TextUnitKt.getSp(12);
                    TextKt.Text_Nvy7gAk("需要协调", null,
                            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getError_0d7_KjU(),
                            null, coordinationSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 24582, 0, 262122);
                } else {
                    composer.startReplaceGroup(-168054357);
                }
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(-168054357);
            }
            composer.endReplaceGroup();
            if ("completed".equals(history.getAction())) {
                String completionNote = history.getSnapshot().optString("completion_note");
                // A blank or missing completion note adds no text, only an empty group.
                if (!StringsKt.isBlank(completionNote)) {
                    composer.startReplaceGroup(-697332161);
                    ComposerKt.sourceInformation(composer, "251@25797L72");
                    TextKt.Text_Nvy7gAk(history.getSnapshot().optString("completion_note"),
                            PaddingKt.padding_qDBjuR0$default(Modifier.Companion_2, 0.0F, Dp.constructor_impl(6.0F),
                            0.0F, 0.0F, 13, null), 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, null, composer, 48, 0, 262140);
                } else {
                    composer.startReplaceGroup(-168054357);
                }
            } else {
                composer.startReplaceGroup(-168054357);
            }
            composer.endReplaceGroup();
            if (CollectionsKt.listOf("claimed", "progress", "completed").contains(history.getAction())) {
                composer.startReplaceGroup(-697327047);
                ComposerKt.sourceInformation(composer, "");
                // The server may send the literal "null" for unset timestamps
                String viewedAt = history.getSnapshot().optString("viewed_at");
                if (StringsKt.isBlank(viewedAt) || "null".equals(viewedAt)) {
                    viewedAt = null;
                }
                // The empty and filled cases use distinct group keys, so a timestamp that appears
                // or disappears is not matched to the other case's slots.
                if (viewedAt == null) {
                    composer.startReplaceGroup(-142215579);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-142215578);
                    ComposerKt.sourceInformation(composer, "*253@26114L11,253@26047L96");
                    String viewedText = "查看：" + TodoScreenKt.formatTodoTime(viewedAt);
                    long viewedSize = TextUnitKt.getSp(11);
                    TextKt.Text_Nvy7gAk(viewedText, null,
                            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                            .getOnSurfaceVariant_0d7_KjU(), null, viewedSize, null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, null, composer, 24576, 0, 262122);
                    composer.endReplaceGroup();
                }
                String claimedAt = history.getSnapshot().optString("claimed_at");
                if (StringsKt.isBlank(claimedAt) || "null".equals(claimedAt)) {
                    claimedAt = null;
                }
                // claimed_at follows the same rules as viewed_at, with its own pair of group keys.
                if (claimedAt == null) {
                    composer.startReplaceGroup(-142019163);
                    composer.endReplaceGroup();
                } else {
                    composer.startReplaceGroup(-142019162);
                    ComposerKt.sourceInformation(composer, "*254@26312L11,254@26245L96");
                    String claimedText = "领取：" + TodoScreenKt.formatTodoTime(claimedAt);
                    long claimedSize = TextUnitKt.getSp(11);
                    TextKt.Text_Nvy7gAk(claimedText, null,
                            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                            .getOnSurfaceVariant_0d7_KjU(), null, claimedSize, null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, null, composer, 24576, 0, 262122);
                    composer.endReplaceGroup();
                }
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(-168054357);
                composer.endReplaceGroup();
            }
            composer.startReplaceGroup(-697310872);
            ComposerKt.sourceInformation(composer, "*256@26558L15,256@26472L101");
            // Completion photos already shown on the todo itself are not repeated in the history
            List<TodoPhoto> shownPhotos = new ArrayList<>();
            nextPhoto:
            for (TodoPhoto photo : history.getPhotos()) {
                if ("completed".equals(history.getAction())) {
                    for (TodoPhoto todoPhoto : tInlined.getPhotos()) {
                        if (Objects.equals(todoPhoto.getId(), photo.getId())) {
                            continue nextPhoto;
                        }
                    }
                }
                shownPhotos.add(photo);
            }
            for (TodoPhoto photo : shownPhotos) {
                TodoSource source = stateInlined.getSource();
                String url = photo.getUrl();
                Modifier imageModifier = SizeKt.height_3ABfNKs(PaddingKt.padding_qDBjuR0$default(
                        SizeKt.fillMaxWidth$default(Modifier.Companion_2, 0.0F, 1, null), 0.0F,
                        Dp.constructor_impl(8.0F), 0.0F, 0.0F, 13, null), Dp.constructor_impl(190.0F));
                ComposerKt.sourceInformationMarkerStart(composer, 517146289, "CC(remember):TodoScreen.kt#9igjgp");
                boolean photoChanged = composer.changed(photo);
                Object onClick = composer.rememberedValue();
                if (photoChanged || onClick == Composer.Companion_2.getEmpty()) {
                    onClick = new PhotoPreviewAction(photo, previewDelegateInlined);
                    composer.updateRememberedValue(onClick);
                }
                ComposerKt.sourceInformationMarkerEnd(composer);
                TodoScreenKt.TodoImage(source, url, imageModifier, false, (Function0) onClick, composer, 384, 8);
            }
            composer.endReplaceGroup();
            // These ends mirror the starts above in reverse order. Reordering or dropping one
            // unbalances the composition.
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // When nothing changed, the whole row is skipped and its previous output is kept.
        composer.skipToGroupEnd();
    }
}
