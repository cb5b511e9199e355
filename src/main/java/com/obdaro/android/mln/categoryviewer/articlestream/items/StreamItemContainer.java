/*
 * Holds the display fields of one stream item as immutable values, made through a Builder that
 * normalizes the input. Strings that are null or empty become absent, and a null icon id becomes
 * absent. The other containers build one of these and forward their getters to it, adding their
 * own click and visibility behaviour; this class does nothing on either event. Fields that are
 * never set stay absent, and an unset id is zero.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class StreamItemContainer implements StreamItem {
    private int id;
    private final Optional<String> borderMessage;
    private final Optional<String> decorationMessage;
    private final Optional<String> title;
    private final Optional<String> description;
    private final Optional<String> imageUrl;
    private final Optional<Integer> decorationIconId;

    /**
     * Copies the builder's values at build time, so later builder calls do not change this item,
     * and each call to build gives a new container.
     */
    private StreamItemContainer(Builder builder) {
        id = builder.id;
        borderMessage = builder.borderMessage;
        decorationMessage = builder.decorationMessage;
        decorationIconId = builder.decorationIconId;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
    }

    private StreamItemContainer(int id, Optional<String> borderMessage,
                                Optional<String> decorationMessage, Optional<Integer> decoration,
                                Optional<String> title, Optional<String> description,
                                Optional<String> imageUrl) {
        this.id = id;
        this.borderMessage = borderMessage;
        this.decorationMessage = decorationMessage;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.decorationIconId = decoration;
    }

    public static Builder builder(){
        return new Builder();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Optional<String> getBorderMessage() {
        return borderMessage;
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return decorationMessage;
    }

    @Override
    public Optional<String> getTitle() {
        return title;
    }

    @Override
    public Optional<String> getDescription() {
        return description;
    }

    @Override
    public Optional<String> getImageUrl() {
        return imageUrl;
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return decorationIconId;
    }

    @Override
    public void onClicked(View view, String catId, String subcatId, int pos) {
        //Nothing to do
    }

    @Override
    public void onVisible(View view, String catId, String subcatId, int pos) {
        //Nothing to do
    }

    public static final class Builder{
        /**
         * An int with no explicit starting value, so an item built without calling id() reports
         * zero.
         */
        private int id;
        private Optional<String> borderMessage = Optional.absent();
        private Optional<String> decorationMessage = Optional.absent();
        /**
         * Every Optional starts out absent, so build works with any subset of the setters called,
         * in any order.
         */
        private Optional<Integer> decorationIconId = Optional.absent();
        private Optional<String> title = Optional.absent();
        private Optional<String> description = Optional.absent();
        private Optional<String> imageUrl = Optional.absent();

        private Builder(){}

        public Builder id(int id){
            this.id = id;
            return this;
        }

        public Builder borderMessage(String borderMessage){
            this.borderMessage = sanitizeAndOptionalString(borderMessage);
            return this;
        }

        public Builder decorationMessage(String decorationMessage){
            this.decorationMessage = sanitizeAndOptionalString(decorationMessage);
            return this;
        }

        /**
         * Stores the Integer as given and treats only null as missing, so a value such as -1 stays
         * present.
         */
        public Builder decorationIconId(Integer decorationIconId){
            this.decorationIconId = Optional.fromNullable(decorationIconId);
            return this;
        }

        public Builder title(String title){
            this.title = sanitizeAndOptionalString(title);
            return this;
        }

        public Builder description(String description){
            this.description = sanitizeAndOptionalString(description);
            return this;
        }

        public Builder imageUrl(String imageUrl){
            this.imageUrl = sanitizeAndOptionalString(imageUrl);
            return this;
        }

        /**
         * Turns null and "" alike into absent. Whitespace is not trimmed, so " " stays present.
         */
        private Optional<String> sanitizeAndOptionalString(String arg){
            return Optional.fromNullable(Strings.emptyToNull(arg));
        }

        /**
         * Can be called more than once, and each call gives an independent container from the
         * current values.
         */
        public StreamItemContainer build(){
            return new StreamItemContainer(this);
        }
    }
}
