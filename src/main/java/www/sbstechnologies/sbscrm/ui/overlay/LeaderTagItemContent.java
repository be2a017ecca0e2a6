/*
 * Renders one row of a lazy list of tags. The item-content callback takes the scope, row index,
 * composer and change flags, reads the tag at that index from the shared array, and draws it with
 * LeaderTag, marked selected when it is the tag held in the shared selectedTag state. Clicking a
 * row writes its tag into selectedTag, so every row reading that state recomposes and the mark
 * moves.
 */
package www.sbstechnologies.sbscrm.ui.overlay;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import www.sbstechnologies.sbscrm.ui.components.LeaderComponentsKt;
import www.sbstechnologies.sbscrm.ui.components.TagType;

/** ItemContent for the leader tag LazyList */
final class LeaderTagItemContent extends Lambda<Unit>
        implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Indexed by row position, and every entry a row reaches must be a TagType or the cast below
     * throws.
     */
    private final Object[] items;
    private final MutableState<TagType> selectedTag;

    LeaderTagItemContent(Object[] items, MutableState<TagType> selectedTag) {
        super(4);
        this.items = items;
        this.selectedTag = selectedTag;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // Boxed entry point required by Function4, which unboxes and forwards to the primitive
        // overload.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C250@12420L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller has not settled whether the scope changed, ask the composer: 4 records a
        // change, 2 records none.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Runs the body unless the flags show scope and index both unchanged, in which case
        // skipToGroupEnd keeps the earlier output.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1043393750, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:250)");
            }
            TagType tag = (TagType) items[index];
            composer.startReplaceGroup(1578942854);
            ComposerKt.sourceInformation(composer, "C*89@3772L55,86@3610L247:LeaderOverlay.kt#uym7n7");
            // Reference equality, so a row is selected only when the state holds this same TagType
            // instance.
            boolean isSelected = selectedTag.getValue() == tag;
            composer.startReplaceGroup(743675293);
            ComposerKt.sourceInformation(composer, "CC(remember):LeaderOverlay.kt#9igjgp");
            boolean tagChanged = composer.changed(tag);
            Object remembered = composer.rememberedValue();
            // The click lambda is rebuilt only for a new tag or a first composition, so an
            // unchanged row keeps the same callback instance.
            if (tagChanged || remembered == Composer.Companion.getEmpty()) {
                remembered = (Function0<Unit>) () -> {
                    selectedTag.setValue(tag);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(remembered);
            }
            @SuppressWarnings("unchecked")
            Function0<Unit> onClick = (Function0<Unit>) remembered;
            composer.endReplaceGroup();
            LeaderComponentsKt.LeaderTag(tag, isSelected, onClick, composer, 0, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
