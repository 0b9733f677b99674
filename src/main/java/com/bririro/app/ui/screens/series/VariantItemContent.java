package com.bririro.app.ui.screens.series;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.Color;
import androidx.tv.material3.ButtonDefaults;

import com.bririro.app.ui.design.AppColors;
import com.bririro.app.ui.interaction.TvComponentsKt;
import com.bririro.domain.model.VodSeriesVariant;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

// Content of one entry in the series version list: a button per variant, highlighted when selected.
public final class VariantItemContent implements Function4 {
    private final List items;
    private final long selectedVariantId;
    private final Function1 onSelectVariant;

    public VariantItemContent(List items, long selectedVariantId, Function1 onSelectVariant) {
        this.items = items;
        this.selectedVariantId = selectedVariantId;
        this.onSelectVariant = onSelectVariant;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Unboxes the generic arguments. index and changed must arrive as Numbers.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // When bits 6 are clear, the scope is compared now and marked changed (4) or same (2).
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            // Same check for index in bits 0x30: 32 means changed, 16 means same.
            dirty |= composer.changed(index) ? 32 : 16;
        }
        boolean isSelected = false;
        // Skip recomposition when neither the scope nor the index changed
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index must lie within items, or get throws.
            VodSeriesVariant variant = (VodSeriesVariant) items.get(index);
            composer.startReplaceGroup(-205050279);
            ComposerKt.sourceInformation(composer,
                    "C*527@23700L40,528@23786L224,532@24029L208,526@23660L577:SeriesDetailScreen.kt#k9lpia");
            // The variant is selected only when its raw series id equals selectedVariantId.
            if (variant.getRawSeriesId() == selectedVariantId) {
                isSelected = true;
            }
            ComposerKt.sourceInformationMarkerStart(composer, -837895543, "CC(remember):SeriesDetailScreen.kt#9igjgp");
            // Rebuild the click lambda only when the callback or the variant instance changes.
            // Otherwise the stored one is reused.
            boolean invalid = composer.changed(onSelectVariant) | composer.changedInstance(variant);
            Object remembered = composer.rememberedValue();
            // Empty means nothing is stored in this slot yet, as on first composition.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                Object created = (Function0) () -> {
                    onSelectVariant.invoke(variant);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(created);
                remembered = created;
            }
            Function0 onClick = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            ButtonDefaults defaults = ButtonDefaults.INSTANCE;
            AppColors colors = AppColors.INSTANCE;
            // A selected variant gets a brand background with white text. Others get surface
            // emphasis with primary text.
            TvComponentsKt.TvButton(onClick, null, false, null, null, null, null,
                    defaults.colors_oq7We08(isSelected ? colors.getBrand_0d7_KjU() : colors.getSurfaceEmphasis_0d7_KjU(),
                    isSelected ? Color.Companion.getWhite_0d7_KjU() : AppColors.INSTANCE.getTextPrimary_0d7_KjU(), 0L, 0L, 0L,
                    0L, 0L, 0L, composer, ButtonDefaults.$stable << 24, 252), null, null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-1692195759, true,
                    new SeriesDetailScreenKt$SeriesVersionSelector$2$1$1$2$2(variant), composer, 54), composer, 0, 6,
                    894);
            // Closes the group opened above. Start and end must stay paired on this path.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // With no inputs changed, the previous content is kept without rerunning it.
            composer.skipToGroupEnd();
        }
    }
}
