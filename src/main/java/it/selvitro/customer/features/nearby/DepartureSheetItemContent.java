/*
 * Renders one row of a lazy list of transfer locations. It looks up the location at the given
 * index, shows its name and region in a SheetRow, marks the row selected when its slug matches the
 * app graph's current departure, and draws an indented separator below. A click calls choose with
 * that row's location through a DepartureSheetChooseLocation that is remembered across
 * recompositions.
 */
package it.selvitro.customer.features.nearby;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import it.selvitro.customer.api.TransferLocation;
import it.selvitro.customer.app.AppGraph;
import it.selvitro.customer.app.Departure;
import it.selvitro.customer.design.BkCustomer;
import it.selvitro.customer.design.CustomerComponentsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DepartureSheetItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<TransferLocation> items;
    private final AppGraph graph;
    private final Function1<? super TransferLocation, Unit> choose;

    public DepartureSheetItemContent(List<TransferLocation> items, AppGraph graph,
            Function1<? super TransferLocation, Unit> choose) {
        this.items = items;
        this.graph = graph;
        this.choose = choose;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    /**
     * The returned Unit from the boxed overload is the only result; all work happens through the
     * composer.
     */
    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Each parameter gets a bit pair: for the scope, 4 means changed and 2 means same; for the
        // index, 32 and 16. Bits the caller already set are kept. Example: changed 0, scope same,
        // index changed gives dirty 2|32 = 34, and 34 & 0x93 is 2, not 146, so the row runs.
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips the row when neither the scope nor the index changed.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Index must lie within items; List.get throws otherwise.
            TransferLocation item = items.get(index);
            // Must be balanced by endReplaceGroup before returning, or the composer's group
            // structure breaks.
            composer.startReplaceGroup(-2135464766);
            ComposerKt.sourceInformation(composer,
                    "CN(location)*346@18618L20,342@18169L500,348@18698L59:NearbyViews.kt#enpy3h");
            Function2<Composer, Integer, Unit> lambda = ComposableSingletons$NearbyViewsKt.INSTANCE.getLambda$_1541186419$customer_release();
            String name = item.getName();
            String region = item.getRegion();
            // Blank and missing regions are passed alike as null.
            if (region == null || StringsKt.isBlank(region)) {
                region = null;
            }
            String slug = item.getSlug();
            Departure current = graph.getDeparture().getCurrent();
            // With no current departure the slug is compared against null.
            boolean selected = Intrinsics.areEqual(slug, current != null ? current.getSlug() : null);
            // For a slug "rome" the tag is "departure.place.rome".
            String tag = "departure.place." + item.getSlug();
            ComposerKt.sourceInformationMarkerStart(composer, 1316601161, "CC(remember):NearbyViews.kt#9igjgp");
            // The handler is rebuilt only when choose or the item changes; otherwise the same
            // instance is reused, so SheetRow sees a stable click callback.
            boolean invalid = composer.changed(choose) | composer.changedInstance(item);
            Object onClick = composer.rememberedValue();
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = new DepartureSheetChooseLocation(choose, item);
                composer.updateRememberedValue(onClick);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            NearbyViewsKt.SheetRow(lambda, name, region, selected, tag, (Function0<Unit>) onClick, composer, 6);
            // The separator is indented at the start by the L spacing; the other sides keep their
            // defaults.
            CustomerComponentsKt.BkSeparator(PaddingKt.padding_qDBjuR0$default((Modifier) Modifier.Companion,
                    BkCustomer.Spacing.INSTANCE.getL_D9Ej5fM(), 0.0F, 0.0F, 0.0F, 14, null), composer, 0, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // Reached only when nothing relevant changed; the row keeps its previous output.
        composer.skipToGroupEnd();
    }
}
