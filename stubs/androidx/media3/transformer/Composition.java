// Stand-in for androidx.media3.transformer.Composition (media3-transformer, not served here): the
// exported item, as reported to Transformer.Listener.
package androidx.media3.transformer;

import java.util.Collections;
import java.util.List;

public final class Composition {
    public final List<EditedMediaItem> items;

    Composition(EditedMediaItem item) {
        this.items = Collections.singletonList(item);
    }
}
