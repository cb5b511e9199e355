/*
 * Reads publication navigation data and article data from a Jackson streaming parser. Index input
 * goes through parseIndexToCategories, which skips to the top-level Category field and hands its
 * array to parseCategories. Each element of that array becomes a Category through
 * parseContentCategory, which sends every element of its nested Subcategory array through
 * parseContentSubcategory. Feed input goes through parseFeedToArticles, which collects the items
 * array with parseArticles and also reads the feed's first image and first description. The
 * methods share one parser position: each starts on the current token and stops on the last token
 * it read, so the calling loop advances from there.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.common.DataUtils;
import com.obdaro.android.common.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Parse the index JSON or other content provided by an API
 * to determine the navigation structure of the current MLN publication
 * <ul>
 * <li>a list of categories available</li>
 * <li>each category may have subcategories</li>
 * <li>each subcategory knows what sort of content it displays</li>
 * </ul>
 */
public class ContentParser {

    /**
     * These are matched against JSON keys with String.equals, so case counts: the section keys
     * Device, Category and Subcategory are capitalised, while the per-record keys are lower case.
     */
    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String ORDER_TAG = "order";
    private static final String CATEGORY_TYPE_TAG = "category_type_id";
    private static final String SUBCATEGORY_TYPE_TAG = "subcategory_type_id";
    private static final String PATH_TAG = "path";
    private static final String DESCRIPTION_TAG = "description";
    private static final String IMAGE_TAG = "image";
    private static final String DEVICE_TAG = "Device";
    private static final String CATEGORY_TAG = "Category";
    private static final String SUBCATEGORY_TAG = "Subcategory";
    private static final String LIVE_TAG = "live";
    private static final String ITEMS_KEY = "items";
    private static final String FIRST_DESC_KEY = "first_description";
    private static final String FIRST_IMAGE_KEY = "first_image";

    /**
     * Advances to the first { in the stream, then walks that object's fields until the Category
     * field name. On return the parser sits on that field name, so the caller must take one more
     * token to reach the category array. Fields that come before Category are passed over together
     * with any nested objects or arrays.
     */
    private static void moveToCategorySection(JsonParser jp)throws IOException {
        while (!JsonToken.START_OBJECT.equals(jp.getCurrentToken())){
            // Input that ends without an object (an empty body) has no Category section.
            if (jp.nextToken() == null) {
                throw new IOException("Could not find Category section in file!");
            }
        }

        if(JsonToken.START_OBJECT.equals(jp.getCurrentToken())) {
            while (!JsonToken.END_OBJECT.equals(jp.nextToken())) {
                String fieldName = jp.getCurrentName();

                if (CATEGORY_TAG.equals(fieldName)) {
                    break;
                } else {
                    // skip other stuff
                    jp.skipChildren();
                }
            }
        }
        if(!jp.hasCurrentToken()){
            throw new IOException("Could not find Category section in file!");
        }
    }

    /**
     * Captures one whole article object as JSON text and passes it to Article.create.
     * readValueAsTree consumes up to the matching } and leaves the parser there. It needs the
     * parser to have an ObjectCodec, such as one an ObjectMapper supplies.
     */
    public static Article parseArticle(JsonParser jp,int position)throws IOException{
        if(jp.getCurrentToken()!=JsonToken.START_OBJECT){
            throw new IOException("JSON parser expected mln article to start with an opening {");
        }
        TreeNode node = jp.readValueAsTree();
        String articleJson = node.toString();
        return Article.create(articleJson,position);
    }

    /**
     * count starts at 0 and is incremented after each use, so the articles in [{..},{..},{..}] get
     * positions 0, 1 and 2. An empty array yields an empty immutable list, never null.
     */
    public static List<Article> parseArticles(JsonParser jp)throws IOException{
        if(jp.getCurrentToken()!=JsonToken.START_ARRAY){
            throw new IOException("JSON parser expected mln category values to start with an opening [");
        }
        ImmutableList.Builder<Article> builder = ImmutableList.builder();
        int count = 0;

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            final Article article = parseArticle(jp,count++);
            builder.add(article);
        }
        return builder.build();
    }

    /**
     * Walks the array the same way parseArticles does, but returns a mutable ArrayList rather than
     * an immutable list.
     */
    public static  List<Category> parseCategories(JsonParser jp)throws IOException{
        List<Category> categories = new ArrayList<>();

        if(jp.getCurrentToken()!=JsonToken.START_ARRAY){
            throw new IOException("JSON parser expected mln category values to start with an opening [");
        }
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            final Category c = parseContentCategory(jp);
            categories.add(c);
        }
        return categories;
    }

    /**
     * Each loop pass reads a field name and then calls nextToken to step onto that field's value.
     * Unknown keys have their value skipped with skipChildren, whether it is a scalar or a nested
     * object or array.
     */
    public static Category parseContentCategory(JsonParser jp) throws IOException {

        if(jp.getCurrentToken()!=JsonToken.START_OBJECT){
            throw new IOException("JSON parser expected mln category values to start with an opening [");
        }

        String cat_name = null;
        String cat_id = null;
        // -1 marks an order or type the object never supplied. cat_live stays false and
        // cat_subcats stays null when their fields are missing.
        int cat_order = -1;
        int cat_type = -1;
        boolean cat_live = false;
        List<Subcategory> cat_subcats = null;
        String imageUrl = null;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if (NAME_TAG.equals(fieldName)) {
                cat_name = DataUtils.readValue(jp);
            } else if (ORDER_TAG.equals(fieldName)) {
                String value = DataUtils.readValue(jp);
                // A value that isn't a decimal integer makes Integer.parseInt throw
                // NumberFormatException, which is unchecked and not an IOException.
                cat_order = Integer.parseInt(value);
            } else if (CATEGORY_TYPE_TAG.equals(fieldName)) {
                String value = DataUtils.readValue(jp);
                cat_type = Integer.parseInt(value);
            } else if (ID_TAG.equals(fieldName)) {
                cat_id = DataUtils.readValue(jp);
            } else if (LIVE_TAG.equals(fieldName)) {
                String value = DataUtils.readValue(jp);
                cat_live = StringUtils.testIntegerTruth(value);
            } else if (IMAGE_TAG.equals(fieldName)) {
                imageUrl = DataUtils.readValue(jp);
            } else if (SUBCATEGORY_TAG.equals(fieldName)) {

                if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                    throw new IOException("JSON parser expected mln subcategory values to start with an opening [");
                }

                // A repeated Subcategory key appends to the same list instead of replacing it.
                if (cat_subcats == null) {
                    cat_subcats = new ArrayList<>();
                }

                // Each nextToken moves onto the next subcategory's {, and parseContentSubcategory
                // reads up to its }. The loop ends on the array's ].
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    final Subcategory subcat = parseContentSubcategory(jp);
                    cat_subcats.add(subcat);
                }
            } else {
                jp.skipChildren();
            }
        }
        return Category.create(cat_name, cat_id, cat_order, cat_type,
                cat_live, cat_subcats, imageUrl);
    }


    /**
     * Reads one subcategory object field by field, as parseContentCategory does, and also collects
     * the strings in the Device array. The subcategory_type_id value, or -1 when absent, is mapped
     * to a SubcategoryType before Subcategory.create is called. The first argument passed to
     * create is always null.
     */
    static Subcategory parseContentSubcategory(JsonParser jp) throws IOException {

        if(jp.getCurrentToken()!=JsonToken.START_OBJECT){
            throw new IOException("JSON parser expected mln subcategory to start with an opening {");
        }

        List<String> supportedDevices = new ArrayList<String>();

        String sub_name = null;
        String sub_id = null;
        String sub_path = null;
        String sub_desc = null;
        String sub_img = null;
        int sub_type = -1;
        int sub_order = -1;
        boolean sub_live = false;

        supportedDevices.clear();

        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String fieldName = jp.getCurrentName();

            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (fieldName.equals(NAME_TAG)) {
                sub_name = DataUtils.readValue(jp);
            } else if (fieldName.equals(ORDER_TAG)) {
                String value = DataUtils.readValue(jp);
                sub_order = Integer.parseInt(value);
            } else if (fieldName.equals(SUBCATEGORY_TYPE_TAG)) {
                String value = DataUtils.readValue(jp);
                sub_type = Integer.parseInt(value);
            } else if (fieldName.equals(ID_TAG)) {
                sub_id = DataUtils.readValue(jp);
            } else if (fieldName.equals(LIVE_TAG)) {
                String value = DataUtils.readValue(jp);
                sub_live = StringUtils.testIntegerTruth(value);
            } else if (fieldName.equals(PATH_TAG)) {
                sub_path = DataUtils.readValue(jp);
            } else if (fieldName.equals(DESCRIPTION_TAG)) {
                sub_desc = DataUtils.readValue(jp);
            } else if (fieldName.equals(IMAGE_TAG)) {
                sub_img = DataUtils.readValue(jp);
            } else if (fieldName.equals(DEVICE_TAG)) {
                // Each nextToken steps onto the next Device element, and its value goes through
                // DataUtils.readValue. The loop stops on the array's closing ].
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    supportedDevices.add(DataUtils.readValue(jp));
                }
            } else {
                jp.skipChildren(); // may be an object or value
            }
        } // end the loop through the subcategory fields

        final Subcategory.SubcategoryType type = Subcategory.SubcategoryType.getType(sub_type);
        return Subcategory.create(
                null,
                sub_name,
                sub_id,
                sub_path,
                sub_img,
                sub_desc,
                type,
                sub_order,
                sub_live,
                supportedDevices);
    }

    /**
     * File parser... we assume that the file is in a reasonable format to be parsed... we do not do
     * any extensive error handling.
     * @param jp The JSON parser for the feed file to be parsed
     * @return the parsed articles together with the feed's first image and description
     */
    public static FeedParsingResult parseFeedToArticles(JsonParser jp) throws IOException {
        // Each of these stays null when its key is missing. A feed without items therefore yields
        // a result whose getArticles returns null.
        String feed_first_img = null;
        String feed_first_desc = null;
        List<Article> result = null;

        // 1. find the beginning of the object
        while (!JsonToken.START_OBJECT.equals(jp.getCurrentToken())){
            // Input that ends without an object (an empty body) is no feed.
            if (jp.nextToken() == null) {
                throw new IOException("Could not find the feed object in file!");
            }
        }

        // 2. find the items.

        if(JsonToken.START_OBJECT.equals(jp.getCurrentToken())){
            while (!JsonToken.END_OBJECT.equals(jp.nextToken())) {

                String fieldName = jp.getCurrentName();

                // The field name is the current token here, so nextToken first steps onto the
                // items array, which parseArticles requires.
                if(ITEMS_KEY.equals(fieldName)){
                    jp.nextToken();
                    result = Objects.firstNonNull(parseArticles(jp),
                            Collections.<Article>emptyList());
                }else
                if(FIRST_IMAGE_KEY.equals(fieldName)){
                    feed_first_img = DataUtils.readValue(jp);
                }else
                if(FIRST_DESC_KEY.equals(fieldName)){
                    feed_first_desc = DataUtils.readValue(jp);
                }else{
                    jp.skipChildren();
                }
            }
        }
        return new FeedParsingResult(feed_first_img,feed_first_desc,result);
    }

    /**
     * Entry point for an index document. After moveToCategorySection the parser is on the Category
     * field name, so nextToken moves onto its [ before parseCategories reads the array. A Category
     * value that isn't an array makes parseCategories throw IOException.
     */
    public static List<Category> parseIndexToCategories(JsonParser jp) throws IOException {
        moveToCategorySection(jp);
        jp.nextToken();

        List<Category> result =   parseCategories(jp);
        return Objects.firstNonNull(result, Collections.<Category>emptyList());

    }


    // Media items are an array of media entries
    public static MediaItem parseMediaItem(final JsonParser jp, final int index) throws IOException {
        // A media item is a bare array of media entries; any other current token is rejected, and
        // the message names that token.
        if(jp.getCurrentToken() != JsonToken.START_ARRAY) {
            throw new IOException("JSON parser expected mln media item to start with an opening [" +
                    " but was " + jp.getCurrentToken());
        }

        // Steps from the [ onto the first entry; an empty item stops on its closing ].
        jp.nextToken();
        final Iterator<MediaEntry> items = jp.getCurrentToken() == JsonToken.END_ARRAY
                ? Collections.<MediaEntry>emptyIterator() : jp.readValuesAs(MediaEntry.class);
        // ImmutableList.copyOf drains the iterator, so every entry is read here and the resulting
        // list cannot change. index is passed unchanged to MediaItem.create.
        return MediaItem.create(ImmutableList.copyOf(items), index);
    }
}
