package com.obdaro.android.common.rcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class ResourceManagerTest extends MlnTestCase {
    private static final String URL = "http://static.news.example/feeds/photos.json";

    private ResourceResponse request(ResourceManager resourceManager) throws Exception {
        // get throws TimeoutException after 8 s, so a stalled download fails the test rather than
        // hanging it.
        ResourceResponse response = resourceManager.requestResource(URL).get(8, TimeUnit.SECONDS);
        assertFalse(response.hadError());
        return response;
    }

    private static String body(ResourceResponse response) throws Exception {
        return IOUtils.toString(response.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void secondRequestIsAnsweredFromTheCacheUntilTheFileChanges() throws Exception {
        // The application's own manager, so its cache and saved files are the ones the app itself
        // would use.
        ResourceManager resourceManager = ((MobileLocalNews) host.application()).getResourceManager();
        ResourceResponse first = request(resourceManager);
        String firstBody = body(first);
        // Nothing was cached before this first fetch, so it must count as updated.
        assertTrue(first.wasUpdated());

        ResourceResponse second = request(resourceManager);
        assertFalse(second.wasUpdated());
        assertEquals(first.getChecksum(), second.getChecksum());
        assertEquals(firstBody, body(second));

        // Appending a newline changes the bytes the server sends, and with them the checksum the
        // third request must see.
        String changed = firstBody + "\n";
        // The server reads from this data folder; restoreData copies the original back after the
        // test.
        FileUtils.writeStringToFile(dataFile("static.news.example/feeds/photos.json"), changed, StandardCharsets.UTF_8);
        ResourceResponse third = request(resourceManager);
        assertTrue(third.wasUpdated());
        assertNotEquals(first.getChecksum(), third.getChecksum());
        assertEquals(changed, body(third));
    }

    @Test
    public void aSavedNameIsKeptApartFromLongerNamesAndAWeakETagStillSavesAFile() throws Exception {
        ResourceManager resourceManager = ((MobileLocalNews) host.application()).getResourceManager();
        // Port 0 takes any free loopback port; the handler below answers every path with a weak
        // ETag and the body "weak".
        HttpServer weak = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        weak.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("ETag", "W/\"abc\"");
            // A length of 0 makes the body chunked, so the response has no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("weak".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        weak.start();
        try {
            String url = "http://" + weak.getAddress().getAddress().getHostAddress() + ":" + weak.getAddress().getPort() + "/splash";
            // Shows that a response with a weak W/ ETag can still be stored under a name.
            resourceManager.save(resourceManager.requestResource(url).get(8, TimeUnit.SECONDS), "SPLASH");
        } finally {
            // The finally block stops the server even when the request times out or fails.
            weak.stop(0);
        }
        // "SPLASH_2" begins with "SPLASH", so removeAll below must match the whole name and leave
        // this file alone.
        resourceManager.save(response("def", "longer"), "SPLASH_2");

        assertEquals("weak", FileUtils.readFileToString(resourceManager.getFileFromSave("SPLASH"), StandardCharsets.UTF_8));
        resourceManager.removeAll("SPLASH");
        assertNull(resourceManager.getFileFromSave("SPLASH"));
        assertEquals("longer", FileUtils.readFileToString(resourceManager.getFileFromSave("SPLASH_2"), StandardCharsets.UTF_8));
    }

    /** A served body with the checksum that the request made of its ETag. */
    private static ResourceResponse response(String checksum, String body) {
        // Built directly rather than fetched, so the checksum is fixed at "def" and no server is
        // involved.
        ResourceResponse response = new ResourceResponse(URL);
        response.setChecksum(checksum);
        response.setInputStream(IOUtils.toInputStream(body, StandardCharsets.UTF_8));
        return response;
    }
}
