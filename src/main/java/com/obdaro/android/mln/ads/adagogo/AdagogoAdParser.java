package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.common.DataUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the Adagogo server's answer to an ad request (setting 100062 with its tokens filled in,
 * plus number=N), a JSON object:
 *
 * <pre>
 * {"ads": [
 *   {"id": "1001",                          the ad id (text or number), required
 *    "click_url": "http://...",             where a click goes when the ad has no "ctas"
 *    "creative": {
 *      "type": "html",                      "html" or "text", required
 *      "position": 1,                       1-based place among the items around it, default 1
 *      "html": "&lt;html&gt;...&lt;/html&gt;"     type "html": the page shown in a web view
 *      "title": "...", "content": "...",    type "text": an article-like card
 *      "image_url": "http://..."
 *    },
 *    "ctas": [                              optional: the tabs of the ad's landing screen
 *      {"type": "call", "label": "Call us", "value": "5555550100", "text": "...", "image_url": "..."}
 *    ]}
 * ]}
 * </pre>
 *
 * A call to action's "label" is its tab title (default: the type's name), "text" is shown on the
 * tab, and "value" by type: call = phone number; coupon = none ("image_url" is the coupon);
 * download = app or file URL; email = address; facebook, twitter, website, youtube = page URL;
 * map = address or "lat,lng"; reminder = the date of the event ("text" is the reminder);
 * video = video URL ("image_url" is its preview).
 * <p>
 * Missing "ads" means no ads. An ad without an id or with an unknown creative type, and a call to
 * action of an unknown type, are left out. Text that is not JSON throws.
 */
public class AdagogoAdParser {

    public static AdagogoAdResponse parseAdResponse(final InputStream input) throws IOException {
        final JsonNode root = DataUtils.getObjectMapper().readTree(input);
        final ImmutableList.Builder<AdagogoAd> ads = ImmutableList.builder();
        if (root != null) {
            for (JsonNode adNode : root.path("ads")) {
                final String id = getText(adNode, "id");
                final PositionableAdCreative creative = parseCreative(adNode.path("creative"));
                if (id != null && creative != null) {
                    ads.add(new AdagogoAd(id, creative, getText(adNode, "click_url"), parseCallsToAction(adNode.path("ctas"))));
                }
            }
        }
        return new AdagogoAdResponse(ads.build());
    }

    private static PositionableAdCreative parseCreative(final JsonNode node) {
        final PositionableAdCreative result;
        final String type = getText(node, "type");
        final int position = node.path("position").asInt(1);
        if ("html".equals(type)) {
            result = new HTMLAdCreative(position, Strings.nullToEmpty(getText(node, "html")));
        } else if ("text".equals(type)) {
            result = new TextAdCreative(position, getText(node, "title"), getText(node, "content"), getText(node, "image_url"));
        } else {
            result = null;
        }
        return result;
    }

    private static List<AdagogoAd.CallToAction> parseCallsToAction(final JsonNode ctas) {
        final ImmutableList.Builder<AdagogoAd.CallToAction> result = ImmutableList.builder();
        for (JsonNode node : ctas) {
            final AdagogoAd.CallToAction.Type type = AdagogoAd.CallToAction.Type.instance(getText(node, "type"));
            if (type != null) {
                result.add(new AdagogoAd.CallToAction(type, getText(node, "label"), getText(node, "value"),
                        getText(node, "text"), getText(node, "image_url")));
            }
        }
        return result.build();
    }

    /**
     * The field as text, or null when it is missing, null or empty.
     */
    private static String getText(final JsonNode node, final String field) {
        final JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : Strings.emptyToNull(value.asText());
    }
}
