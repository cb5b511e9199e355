package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Gives the first ad its suppliers have, asking them in order. Blocks, so it runs off the UI
 * thread.
 */
public class StreamAdGenerator {

    /**
     * A source of stream ads; get blocks until it has an ad or knows it has none.
     */
    public interface AdSupplier {
        Optional<StreamItem> get();
    }

    private final List<AdSupplier> mSuppliers;

    public StreamAdGenerator(final List<AdSupplier> suppliers) {
        mSuppliers = ImmutableList.copyOf(suppliers);
    }

    public Optional<StreamItem> getAd() {
        Optional<StreamItem> result = Optional.absent();
        for (AdSupplier supplier : mSuppliers) {
            result = supplier.get();
            if (result.isPresent()) {
                break;
            }
        }
        return result;
    }
}
