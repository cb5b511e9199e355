/*
 * Represents a news article whose persistent form is one JSON string, kept together with an id and
 * an order. An article built from field values writes those values into that string and is marked
 * populated at once. An article built from a JSON string, or restored by Java serialization, fills
 * its transient fields by parsing the string in populate, which each field getter calls first.
 * Equality and hashing use only the id. Media accessors filter the parsed media list by type, and
 * the thumbnail URL and primary media type are derived from those filtered lists.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.MediaItem.MediaType;
import com.obdaro.android.common.DataUtils;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Article implements Serializable, Shareable {

    /**
     * Shared by every article. incrementAndGet returns the value after adding, so the first
     * generated id is 2. Each create call uses up one value, even when the id is overwritten
     * later.
     */
    private static AtomicInteger idGenerator = new AtomicInteger(1);
    private static final String HTML_STRIP_REGEX = "\\<.*?>";

    static final String GUID_KEY = "guid";
    static final String TITLE_KEY = "title";
    static final String LINK_KEY = "link";
    static final String AUTHOR_KEY = "author";
    static final String CONTENT_KEY = "content";
    static final String MEDIA_ITEMS_KEY = "media";
    static final String PUB_DATE_KEY = "pubDate";
    static final String PUB_DATE_EPOCH_MS_KEY = "pubDateEpochMs";
    static final String PUSH_ID_KEY = "pushId";

    private static final long serialVersionUID = -5303963334116857061L;

    /**
     * Sets each field directly and also writes the same values under the key constants into json,
     * so populate on a deserialized copy can rebuild them. A null media list becomes an empty list
     * and is left out of the JSON; otherwise each item is stored as its list of entries. pushId is
     * never written here, so it only gets a value from parsing. Errors from writing the map
     * propagate to the caller.
     */
    public static Article create(String guid, String title, String link,
                                 String author, String content, String pubDate, Long pubEpoch, int order,
                                 List<MediaItem> media) throws JsonGenerationException,
            JsonMappingException, IOException {

        Article result = new Article();
        result.guid = guid;
        result.id = idGenerator.incrementAndGet();
        result.title = title;
        result.link = link;
        result.author = author;
        result.content = content;
        result.pubDate = pubDate;
        // A null epoch is held as absent, so getPubEpoch never returns null.
        result.pubEpoch = Optional.fromNullable(pubEpoch);
        result.order = order;

        if(media != null) {
            // Copied, so later changes to the caller's list do not reach the article.
            result.media_items = ImmutableList.copyOf(media);
        } else {
            result.media_items = ImmutableList.of();
        }

        Map<String, Object> articleData = new HashMap<String, Object>();
        articleData.put(GUID_KEY, guid);
        articleData.put(TITLE_KEY, title);
        articleData.put(LINK_KEY, link);
        articleData.put(AUTHOR_KEY, author);
        articleData.put(CONTENT_KEY, content);
        articleData.put(PUB_DATE_KEY, pubDate);
        articleData.put(PUB_DATE_EPOCH_MS_KEY, pubEpoch);

        if(media != null) {

            ImmutableList.Builder<List<MediaEntry>> builder = ImmutableList.builder();
            for (MediaItem item : media) {
                builder.add(item.getEntries());
            }

            articleData.put(MEDIA_ITEMS_KEY, builder.build());

        }

        ObjectMapper mapper = DataUtils.getObjectMapper();
        result.json = mapper.writeValueAsString(articleData);
        //eagerly populate
        result.isPopulated = true;

        return result;

    }

    /**
     * Same as the field-based create, but the generated id is replaced by the given one. tId must
     * not be null, because assigning it to the int field unboxes it.
     */
    public static Article create(Integer tId, String guid, String title, String link,
                                 String author, String content, String pubDate, Long pubEpoch, int order, List<MediaItem> media)
            throws JsonGenerationException, JsonMappingException, IOException {

        Article result = create(guid, title, link, author, content, pubDate, pubEpoch, order, media);
        result.id = tId;
        return result;
    }

    /**
     * Parses jsonRep right away, so a malformed string is reported here as a printed stack trace
     * rather than on first access. The order comes from the argument and is not read from the
     * JSON.
     */
    public static Article create(String jsonRep, int order) {
        Article result = new Article();
        result.id = idGenerator.incrementAndGet();
        result.json = jsonRep;
        result.order = order;
        result.populate();

        return result;
    }

    /**
     * id, order and json are the only fields kept by Java serialization. Every transient field is
     * rebuilt from json or derived from other transient fields.
     */
    private int id;
    private int order;
    private String json;
    //transient fields remain uninitialized until populate is called
    private transient boolean isPopulated = false;
    private transient String cachedThumbnailUrl = null;
    private transient String content;
    private transient String author;
    private transient String link;
    private transient String guid;
    /**
     * Stays absent when the JSON has no pubDateEpochMs key.
     */
    private transient Optional<Long> pubEpoch = Optional.absent();
    private transient String pubDate;
    private transient String title;
    private transient List<MediaItem> media_items;
    /**
     * Cache for getContentWithoutHTML. It stays null while content is null or empty.
     */
    private transient String mNonHTMLContent= null;
    private transient String pushId = null;


    Article() {
    }

    /**
     * Only ids are compared. Articles with identical content but different generated ids are
     * unequal, and the explicit-id create can make different articles equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o instanceof Article) {
            result = ((Article) o).id == this.id;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The id alone, as equals compares.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public List<MediaItem> getAllMedia() {
        return getMedia();
    }

    public String getAuthor() {
        populate();
        return this.author;
    }

    public String getContent() {
        populate();
        return this.content;
    }

    /**
     * Removes tag-like spans with the non-greedy regex, then trims. For content "<p>Hi
     * <b>there</b></p> " the result is "Hi there". The result is cached after the first
     * computation, and null or empty content gives an empty string.
     */
    public String getContentWithoutHTML(){
        populate();
        if(mNonHTMLContent == null && !Strings.isNullOrEmpty(this.content)) {
            String htmlLessContent = this.content.replaceAll(HTML_STRIP_REGEX, "");
            
            if(htmlLessContent != null) {
                this.mNonHTMLContent = htmlLessContent.trim();
            }
        }
        
        return ((this.mNonHTMLContent == null) ? "" : mNonHTMLContent);
    }

    public String getGuid() {
        populate();
        return this.guid;
    }

    public Optional<Long> getPubEpoch() {
        populate();
        return pubEpoch;
    }

    public int getId() {
        return this.id;
    }

    /**
     *
     * @return value to be used for persistence
     */
    @JsonValue
    public String getJson() {
        // Does not call populate, because json is always set and is the source of the other
        // fields. Through @JsonValue, Jackson writes a whole Article as this one string value.
        return json;
    }

    public String getLink() {
        populate();
        return this.link;
    }
    
    /**
     * With no types, or a null array, every MediaType is selected. Otherwise only items of the
     * listed types are returned, in their stored order; for example, getMedia(VIDEO, AUDIO) on
     * [IMAGE, VIDEO] returns only the video item. A null media list, as when json has no media
     * key, gives an empty list.
     */
    public List<MediaItem> getMedia(MediaItem.MediaType... types) {
        populate();
        
        List<MediaItem> result;
        
        if (this.media_items != null) {
            //constrain by media type
            Collection<MediaType> selectedTypes = new ArrayList<MediaItem.MediaType>();

            if(types == null ||  types.length == 0) {
                Collections.addAll(selectedTypes,MediaType.values());
            } else {
                Collections.addAll(selectedTypes,types);
            }

            ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
            
            for(MediaItem mi : media_items) {
                if(selectedTypes.contains(mi.getType())) {
                    builder.add(mi);
                }
            }
            
            result = builder.build();
        } else {
            result = Collections.emptyList();
        }
                
        return result;
    }

    public int getOrder() {
        return order;
    }
    
    /**
     * Video wins over audio. IMAGE is returned whenever neither is present, even for an article
     * with no media at all.
     */
    public MediaType getPrimaryMediaType() {
        return hasVideoMedia() ? MediaType.VIDEO : (hasAudioMedia() ? MediaType.AUDIO : MediaType.IMAGE);
    }

    public String getPubDate() {
        populate();
        return this.pubDate;
    }

    public String getPushId() {
        populate();
        return pushId;
    }

    public String getThumbnailUrl() {

        populate();

        // A null result is not cached, so an article without an image URL resolves it again on
        // every call.
        if (this.cachedThumbnailUrl == null) {
            this.cachedThumbnailUrl = resolveThumbnailUrl();
        }

        return this.cachedThumbnailUrl;

    }

    public String getTitle() {
        populate();
        return this.title;
    }

    public boolean hasAudioMedia() {
        return !getMedia(MediaType.AUDIO).isEmpty();
    }

    public boolean hasImage() {
        return !getMedia(MediaType.IMAGE).isEmpty();
    }

    public boolean hasMultimedia() {
        return !getMedia(MediaType.VIDEO,MediaType.AUDIO).isEmpty();
    }
    
    public boolean hasMultipleImages() {
        return getMedia(MediaType.IMAGE).size() > 1;
    }
    
    public boolean hasVideoMedia() {
        return !getMedia(MediaType.VIDEO).isEmpty();
    }

    /**
     * Expects a top-level object. The first nextToken call consumes its opening brace, and the
     * loop then reads name/value pairs until the closing brace. skipChildren skips the value of an
     * unrecognized key, including any nested content, so the loop stays on field names.
     */
    private void populate() {
        if (!isPopulated) {
            // A deserialized article has no field initializers run, so the epoch starts absent
            // here too.
            this.pubEpoch = Optional.absent();
            JsonFactory jsonFactory = DataUtils.getJsonFactory();

            try {
                JsonParser nodeParser = jsonFactory.createJsonParser(this.json);
                nodeParser.nextToken();

                while (nodeParser.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = nodeParser.getCurrentName();
                    // Moves from the field name to its value, which each reader below consumes.
                    nodeParser.nextToken();

                    if (fieldName.equals(TITLE_KEY)) {
                        this.title = DataUtils.readValue(nodeParser);
                    } else if (fieldName.equals(LINK_KEY)) {
                        this.link = DataUtils.readValue(nodeParser);
                    } else if (fieldName.equals(AUTHOR_KEY)) {
                        this.author = DataUtils.readValue(nodeParser);
                    } else if (fieldName.equals(CONTENT_KEY)) {
                        this.content = DataUtils.readValue(nodeParser);
                    } else if (fieldName.equals(GUID_KEY)) {
                        this.guid = DataUtils.readValue(nodeParser);
                    } else if (fieldName.equals(MEDIA_ITEMS_KEY)) {

                        if (nodeParser.getCurrentToken() == JsonToken.START_ARRAY) {
                            // Position within the media array, starting at 0, passed to the item
                            // parser.
                            int count = 0;
                            ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
                            while (nodeParser.nextToken() != JsonToken.END_ARRAY) {
                                builder.add(ContentParser.parseMediaItem(nodeParser, count++));
                            }

                            this.media_items = builder.build();

                        } else {
                            //expected a start array for parsing media items
                            throw new IOException("JSON parser expected mln media list to start with an opening [");
                        }

                    } else if (fieldName.equals(PUB_DATE_KEY)) {
                        this.pubDate = DataUtils.readValue(nodeParser);
                    } else if (fieldName.equals(PUB_DATE_EPOCH_MS_KEY)) {
                        this.pubEpoch = DataUtils.readLong(nodeParser);
                    } else if (fieldName.equals(PUSH_ID_KEY)) {
                        this.pushId = DataUtils.readValue(nodeParser);
                    } else {
                        nodeParser.skipChildren();
                    }

                }

            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Set even after a parse error, so a failed parse is not retried. Fields read before
            // the error keep their values, and later ones stay at their defaults.
            isPopulated = true;
        }
    }

    /**
     * Takes the URL of the first image item's entry. The result is null when there is no image
     * item or its entry is null.
     */
    private String resolveThumbnailUrl() {
        populate();
        String result = null;
        List<MediaItem> imgs = getMedia(MediaItem.MediaType.IMAGE);

        if (imgs != null && !imgs.isEmpty()) {
            MediaItem item = imgs.get(0);
            MediaEntry entry = item.getEntry();

            if (entry != null) {
                result = entry.getUrl();
            }
        }

        return result;
    }
    
    /**
     * Reads title directly without calling populate, so an article that has not been populated yet
     * shows a null title.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(Article.class)
            .add("ID", id)
            .add("title", title)
            .toString();
    }

    @Override
    public String getShareLink() {
        return getLink();
    }

    @Override
    public String getShareTitle() {
        return getTitle();
    }
}
