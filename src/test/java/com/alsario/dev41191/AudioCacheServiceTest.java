/*
 * Tests AudioCacheService, and the AudioCache it hands out through its LocalBinder, under
 * Robolectric against a real HTTP server on a free loopback port. Each test downloads, deletes,
 * saves or loads through the bound cache or start commands. It then drives the queued work with
 * Host helpers and checks the broadcasts caught by one receiver, the cache's items and the files
 * on disk. A /slow response stalls mid-body on the release latch, so a test can catch a download
 * in flight; tearDown opens the latch so no handler is left waiting.
 */
package com.alsario.dev41191;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alsario.dev41191.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the cache's action and broadcast names and for the extra keys; every intent
     * name in these tests is built from them.
     */
    private static final String AUDIO = "com.alsario.dev41191.AudioCache.";
    private static final String EXTRA = "com.alsario.dev41191.extra.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Stays closed until a test or tearDown counts it down; a /slow response waits on it for up to
     * 10 seconds between its two writes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every intent the receiver caught, in arrival order; the ordered list comparisons below
     * depend on that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;
    private AudioCache cache;

    @Before
    public void setUp() throws Exception {
        Host.newBroadcastManager();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // Paths ending in .html get text/html and all others audio/mpeg;
            // aRefusedMimeTypeEndsInError depends on this split.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // A length of 0 makes the server send a chunked body of any length, so the slow branch
            // can write twice.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body(path));
                // For /slow.mp3 the client first gets "bytes of /slow.mp3", then nothing until
                // release opens, then the same text again.
                if (path.startsWith("/slow")) {
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body(path));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED",
                "STATUS_CHANGE"));
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder must be a LocalBinder holding the AudioCache; the tests call the cache
        // directly through it.
        cache = (AudioCache) ((LocalBinder<?>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // The latch opens first, so a stalled /slow handler can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static byte[] body(String path) {
        return ("bytes of " + path).getBytes();
    }

    private static IntentFilter filter(String... events) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : events) {
            filter.addAction(AUDIO + "broadcast." + event);
        }
        return filter;
    }

    /**
     * Takes each matching broadcast's FROM_URI, or its FILENAME when FROM_URI is absent; that
     * fallback is how SAVED and LOADED are matched by file name.
     */
    private List<String> received(String event) {
        List<String> uris = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((AUDIO + "broadcast." + event).equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                uris.add(uri != null ? uri : intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }
        return uris;
    }

    private static Intent command(String action, String fileName) {
        return new Intent(AUDIO + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Requests a download, asserts the request was accepted, and runs the service that the request
     * started.
     */
    private String downloaded(String path) throws Exception {
        String uri = base + path;
        assertTrue(cache.download(uri, false, false, null));
        Host.runStartedService();
        return uri;
    }

    @Test
    public void downloadFetchesEachUriIntoTheCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getActivity(app, 0,
                new Intent(app, Audioplayer_1592479312_da210452d1.class), PendingIntent.FLAG_IMMUTABLE);
        String first = base + "/one.mp3";
        assertTrue(cache.download(first, false, true, autoplay));
        String second = base + "/two.mp3";
        assertTrue(cache.download(second, false, false, null));
        // getNextStartedService takes the first request off the queue, so runStartedService runs
        // the second and the first is handled by hand afterwards; that is why DOWNLOADED lists
        // second before first.
        Intent firstRequest = shadowOf(app).getNextStartedService();
        Host.runStartedService();
        Robolectric.buildIntentService(FileDownloader.class, firstRequest).create().handleIntent();
        Host.idle();

        assertEquals(List.of(second, first), received("DOWNLOADED"));
        for (String uri : new String[] {first, second}) {
            assertTrue(cache.isDownloaded(uri));
            File file = new File(cache.getPath(uri));
            assertEquals(cache.getCacheDirectory(), file.getParent());
            assertArrayEquals(body(new java.net.URL(uri).getPath()), Files.readAllBytes(file.toPath()));
        }
        // The autoplay PendingIntent given with the first download must start the player activity.
        assertEquals(Audioplayer_1592479312_da210452d1.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second request for a cached URI is accepted but reported as ALREADY_IN_CACHE;
        // foreground is stopped and the item is READY.
        assertTrue(cache.download(first, false, false, null));
        Host.idle();
        assertEquals(List.of(first), received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItemStatus.READY, cache.getItem(first).status);
    }

    @Test
    public void downloadWithoutNetworkIsRefused() {
        // With no active network, NetworkUtil.isAvailable is false, and the request is refused
        // before any service starts or any notification shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/one.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aRefusedMimeTypeEndsInError() throws Exception {
        String uri = downloaded("/page.html");
        assertEquals(1, received("ERROR").size());
        assertEquals(CacheItemStatus.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        cache.download(uri, false, false, null);
        // The downloader is driven by hand so that the cancel request can reach it while the first
        // request is blocked on the slow body.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        Host.await(() -> cache.getItem(uri).status == CacheItemStatus.DOWNLOADING);

        service.cancelDownload(uri);
        // The request queued by cancelDownload goes to the same downloader with start id 2; the
        // latch then opens so the blocked read can end.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        Host.await(() -> cache.getItem(uri).status == CacheItemStatus.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloaded("/one.mp3");
        File file = new File(cache.getPath(uri));
        service.onStartCommand(new Intent(AUDIO + "action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        Host.await(() -> received("DELETED").contains(uri));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));

        String kept = downloaded("/two.mp3");
        File blocked = new File(cache.getPath(kept));
        // Replacing the cached file with a non-empty directory makes the delete fail.
        // deleteCacheFile still returns true, but an ERROR broadcast carries the
        // unable_to_delete_file message and the item stays downloaded.
        assertTrue(blocked.delete() && new File(blocked, "inside").mkdirs());
        assertTrue(service.deleteCacheFile(kept));
        Host.await(() -> received("ERROR").size() == 1);
        assertEquals(app.getString(R.string.unable_to_delete_file, blocked.getPath()),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(kept));
        assertTrue(new File(blocked, "inside").delete() && blocked.delete());
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        String uri = downloaded("/one.mp3");
        service.onStartCommand(command("SAVE_CACHE", "saved.cache"), 0, 1);
        // The status change comes after the save request but before it runs; the later
        // ONLY_IF_CHANGED save must still start a service.
        Thread.sleep(5);
        cache.setItemStatus("changed while saving", CacheItemStatus.QUEUED);
        Host.runStartedService();
        assertEquals(List.of("saved.cache"), received("SAVED"));
        service.onStartCommand(command("SAVE_CACHE", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.runStartedService();

        // After null is registered under this name, the new service's LOAD_CACHE must fill it from
        // the file, and the item must keep the same path.
        AudioCacheService.registerMap("saved.cache", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(command("LOAD_CACHE", "saved.cache"), 0, 1);
        Host.runStartedService();
        AudioCacheMap loaded = AudioCacheService.getMap("saved.cache");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(cache.getPath(uri), loaded.getPath(uri));
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
        cache.setItemComplete("song", true);
        new AudioCacheMap(10, null).save(app, "next.cache");
        AudioCacheService.registerMap("first.cache", null);
        AudioCacheService.registerMap("next.cache", null);
        // first.cache does not exist yet, so the switch reports one ERROR while the current items
        // stay in place.
        cache.switchCurrentFile("first.cache");
        Host.runStartedService();
        assertEquals(1, received("ERROR").size());
        assertTrue(cache.isDownloaded("song"));

        cache.setItemStatus("song", CacheItemStatus.DOWNLOADED);
        // Switching away first saves the current items to first.cache; a second run then loads the
        // empty next.cache, which replaces them.
        cache.switchCurrentFile("next.cache");
        Host.runStartedService();
        assertEquals(List.of("first.cache"), received("SAVED"));
        assertTrue(AudioCacheMap.load(app, "first.cache").hasItem("song"));
        Host.runStartedService();
        assertEquals(List.of("next.cache"), received("LOADED"));
        assertFalse(cache.hasItem("song"));
    }

    @Test
    public void loadAndMergeTakesInTheOtherFilesItems() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setComplete("theirs", true);
        other.save(app, "other.cache");
        cache.setItemComplete("mine", true);
        // The merge keeps the cache's own items and adds the file's. It leaves no map registered
        // under that name and deletes the file, so a second merge of the now missing file starts
        // nothing.
        cache.loadAndMerge("other.cache");
        Host.runStartedService();

        assertTrue(cache.isDownloaded("theirs"));
        assertTrue(cache.isDownloaded("mine"));
        assertNull(AudioCacheService.getMap("other.cache"));
        Host.await(() -> !app.getFileStreamPath("other.cache").exists());
        cache.loadAndMerge("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService.registerMap("elsewhere.cache", null);
        // A FileDownloader DOWNLOADED broadcast that names another cache file is recorded in that
        // file on disk and sent on as the cache's own DOWNLOADED.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.alsario.dev41191.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache")
                        .putExtra(EXTRA + "FROM_URI", "http://host/song.mp3")
                        .putExtra(EXTRA + "TO_PATH", "/cache/song.mp3"));
        Host.idle();
        Host.runStartedService();
        AudioCacheMap recorded = AudioCacheMap.load(app, "elsewhere.cache");
        assertTrue(recorded.isDownloaded("http://host/song.mp3"));
        assertEquals("/cache/song.mp3", recorded.getPath("http://host/song.mp3"));
        assertEquals(List.of("http://host/song.mp3"), received("DOWNLOADED"));
    }

    @Test
    public void itemsChangeThroughTheBoundCache() {
        cache.setItemSize("song", 1234);
        cache.setItemState("song", 7, CacheItemStatus.QUEUED);
        // Size, state and status all change, yet only one STATUS_CHANGE, with QUEUED, is
        // broadcast.
        cache.setItemStatus("song", CacheItemStatus.QUEUED);
        Host.idle();
        assertEquals(List.of("QUEUED"), statuses());
        CacheItem item = cache.getItem("song");
        assertEquals(1234, item.size);
        assertEquals(7, item.state);
        assertTrue(cache.hasItem("song"));
        assertFalse(cache.hasItem("other"));
        // An unknown key gives an item with an empty key, not null.
        assertEquals("", cache.getItem("other").key);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((AUDIO + "broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void getKeyFindsTheKeyOfACachedFile() throws Exception {
        String uri = downloaded("/one.mp3");
        // getKey accepts either the cached path or the key itself; an unknown value gives an empty
        // string.
        assertEquals(uri, cache.getKey(cache.getPath(uri)));
        assertEquals(uri, cache.getKey(uri));
        assertEquals("", cache.getKey("/nowhere.mp3"));
    }

    @Test
    public void aFullMapDropsItsOldestItemAndDeletesItsFile() throws Exception {
        File oldest = File.createTempFile("oldest", ".mp3");
        List<String> deleted = new ArrayList<>();
        // The listener records an eviction only when its result is true.
        AudioCacheMap map = new AudioCacheMap(2, (key, value, result) -> {
            if (result) {
                deleted.add(key + "=" + value);
            }
        });
        map.setPath("a", oldest.getPath());
        map.setPath("b", "");
        // Reading a makes b the next to go, so adding c evicts b, whose empty path adds nothing to
        // the list. Adding d then evicts a, and its temp file is deleted and reported as "a=" plus
        // its path.
        map.getItem("a");
        map.setPath("c", "");
        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        map.setPath("d", "");
        Host.await(() -> deleted.size() == 1);
        assertEquals(List.of("a=" + oldest.getPath()), deleted);
        assertFalse(oldest.exists());
    }
}
