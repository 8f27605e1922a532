package org.lorvavex.app.ui.chat;

import android.content.Context;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.hapticfeedback.HapticFeedback;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import org.lorvavex.app.data.AppContainer;
import org.lorvavex.app.data.SavedGif;
import org.lorvavex.app.data.StickerStore;

/**
 * Bound reference to the sticker sheet's local {@code saveGif}, carrying the values it was captured with.
 */
final class StickerSheetSaveGifRef extends FunctionReferenceImpl implements Function1<SavedGif, Unit> {
    /**
     * Each field is one value captured with the reference; each is passed to the target unchanged
     * on every call.
     */
    private final HapticFeedback haptics;
    private final AppContainer app;
    private final StickerStore store;
    private final String gifSaved;
    private final MutableState<String> ownerState;
    private final MutableState<List<SavedGif>> gifsState;
    private final Context context;

    StickerSheetSaveGifRef(HapticFeedback haptics, AppContainer app, StickerStore store, String gifSaved,
            MutableState<String> ownerState, MutableState<List<SavedGif>> gifsState, Context context) {
        // Arity 1 matches Function1: only the gif comes from the caller, and everything else is
        // fixed here.
        super(1, Intrinsics.Kotlin.class, "saveGif",
                "StickerSheet$saveGif(Landroidx/compose/ui/hapticfeedback/HapticFeedback;Lorg/lorvavex/app/data/AppContainer;Lorg/lorvavex/app/data/StickerStore;Ljava/lang/String;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/content/Context;Lorg/lorvavex/app/data/SavedGif;)V",
                0);
        this.haptics = haptics;
        this.app = app;
        this.store = store;
        this.gifSaved = gifSaved;
        this.ownerState = ownerState;
        this.gifsState = gifsState;
        this.context = context;
    }

    @Override
    public Unit invoke(SavedGif gif) {
        // Captured values go in the target's parameter order, with the gif last.
        StickerSheetKt.StickerSheet$saveGif(haptics, app, store, gifSaved, ownerState, gifsState, context, gif);
        // The target returns nothing, so Unit is returned to satisfy Function1.
        return Unit.INSTANCE;
    }
}
