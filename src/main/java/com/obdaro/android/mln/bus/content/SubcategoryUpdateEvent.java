/*
 * Mutable holder for the result of one subcategory content update, filled through setters by the
 * producer and read through getters by whoever receives the event.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.google.common.base.Objects;

public class SubcategoryUpdateEvent {

    private Subcategory target;
    /**
     * Defaults to the empty-content constant, so an event given only a target reads as an
     * error-free update with empty content.
     */
    private VersionedSubcategoryContent content = VersionedSubcategoryContent.EMPTY_CONTENT;
    private boolean hadError = false;

    public Subcategory getTarget() {
        return target;
    }

    public VersionedSubcategoryContent getContent() {
        return content;
    }

    public boolean hadError() {
        return hadError;
    }

    public void setHadError(boolean hadError) {
        this.hadError = hadError;
    }

    public void setTarget(Subcategory target) {
        this.target = target;
    }

    public void setContent(VersionedSubcategoryContent content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Content is left out of the string form; only the target and error flag appear.
        return Objects.toStringHelper(getClass()).add("Target", target).add("HadError", hadError)
                .toString();
    }

}
