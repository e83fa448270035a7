/*
 * Bridges a web page in a ContentShell view to a SQLite dispatcher over a MessageChannel. On the
 * main thread it creates a channel, keeps one port, and sends the other to the main frame inside
 * an offer carrying a session ID. Incoming messages are handshake or ack controls, or SQLite
 * requests that are dispatched asynchronously. Replies are cached per request ID until the page
 * acknowledges them. A one-second background loop re-offers the port while disconnected, re-posts
 * or expires cached replies, sends a heartbeat and reports load. A WebContents observer turns
 * load, navigation and render-process events into fresh offers or session resets.
 */
package com.alrivik.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content_public.browser.GlobalRenderFrameHostId;
import org.chromium.content_public.browser.MessagePort;
import org.chromium.content_public.browser.NavigationHandle;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_public.browser.WebContentsObserver;
import org.chromium.content_shell.ContentShellWebView;
import org.chromium.url.GURL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentShell MessagePort bridge for SQLite payloads, backed by the shared
 * SQLiteBridgeDispatcher.
 */
public class SQLiteContentShellMessagePortBridge {
    private static final String TAG = "SQLiteContentShellBridge";
    private static final String LOG_PREFIX = "[SQLite:contentshell]";
    private static final String ADAPTER_NAME = "contentshell-messageport";
    /**
     * Passed as the source origin of every offer posted to the main frame.
     */
    private static final String SOURCE_ORIGIN = "https://app.example";
    /**
     * Target origin used only when neither the committed nor the visible URL yields a scheme and
     * host.
     */
    private static final String LOCAL_DEV_ORIGIN = "http://localhost:8888";
    private static final int PROTOCOL_VERSION = 1;
    private static final long RETRY_INTERVAL_MS = 1000L;
    /**
     * Minimum gap between two unforced offers.
     */
    private static final long OFFER_THROTTLE_MS = 500L;
    /**
     * While an offered port is still open but no hello has arrived, unforced re-offers wait this
     * long after the last offer.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 2000L;
    private static final long LOAD_REPORT_INTERVAL_MS = 60_000L;
    /**
     * Replies at least this many characters long are counted by countReplyLoad.
     */
    private static final int BIG_REPLY_CHARS = 32 * 1024;
    /**
     * At or above this many open descriptors, a load report is written even with no big replies,
     * and it uses level 2 instead of 1.
     */
    private static final int FD_REPORT_THRESHOLD = 512;
    /**
     * Shared empty transfer list for posts that carry no ports.
     */
    private static final MessagePort[] EMPTY_PORTS = new MessagePort[0];

    private final ContentShellWebView webView;
    private final SQLiteJavascriptInterface sqliteInterface;
    private final SQLiteBridgeDispatcher dispatcher;
    private final Handler mainHandler;
    private final ScheduledExecutorService retryExecutor;
    /**
     * Cached replies keyed by normalized request ID. An entry leaves the map when it is
     * acknowledged, when it expires, or when the session resets or shuts down.
     */
    private final Map<String, PendingResponse> pendingResponses;
    /**
     * IDs that have been dispatched but not yet answered, so a duplicate request arriving
     * meanwhile is dropped.
     */
    private final Set<String> inFlightRequestIds;
    private final AtomicInteger totalErrors;

    /**
     * Set only after a "ready" control has been queued in answer to a hello. Cleared whenever the
     * native port is closed.
     */
    private volatile boolean connected;
    private volatile boolean shutdown;
    /**
     * The only port whose messages handleMessage accepts and the only one replies are posted to.
     */
    private volatile MessagePort nativePort;
    /**
     * Lets attachObserver skip re-registering for the same WebContents.
     */
    private volatile WebContents observedWebContents;
    private volatile WebContentsObserver observer;
    private volatile ScheduledFuture<?> retryFuture;
    private volatile String sessionId;
    /**
     * Zero means no offer has been made since construction or the last reset, which disables both
     * throttles.
     */
    private volatile long lastOfferUptimeMs;

    // Large-reply load counters, flushed periodically by reportLoadIfDue.
    private int bigReplies;
    /**
     * Written under this object's lock from postResponseOnMainThread, then read and zeroed under
     * the same lock by reportLoadIfDue.
     */
    private long bigReplyChars;
    private int maxReplyChars;
    private String maxReplyRequest = "";
    /**
     * Only read and written by reportLoadIfDue on the retry thread.
     */
    private long lastLoadReportAtMs = android.os.SystemClock.uptimeMillis();

    /**
     * Creates the bridge and immediately attempts an initial port offer.
     */
    public SQLiteContentShellMessagePortBridge(ContentShellWebView webView, SQLiteJavascriptInterface sqliteInterface) {
        this.webView = webView;
        this.sqliteInterface = sqliteInterface;
        // Shared dispatcher that runs SQLite requests off the caller's thread and calls back with
        // the response.
        this.dispatcher = new SQLiteBridgeDispatcher(sqliteInterface, ADAPTER_NAME, LOG_PREFIX, TAG);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single thread, so retry ticks never run concurrently with each other.
        this.retryExecutor = Executors.newSingleThreadScheduledExecutor();
        this.pendingResponses = new ConcurrentHashMap<>();
        this.inFlightRequestIds = ConcurrentHashMap.newKeySet();
        this.totalErrors = new AtomicInteger(0);
        this.sessionId = newSessionId();

        // If the constructor runs off the main thread, attaching the observer and the first offer
        // are both queued to the main looper in this order. The first retry tick follows one
        // interval later.
        runOnMainThread(this::attachObserver);
        startRetryLoop();
        offerPort();
    }

    // Offers a port unless the current one is connected or an offer is throttled.
    public void offerPort() {
        // Routed to the main thread because WebContents and channel calls happen there.
        runOnMainThread(() -> offerPortOnMainThread(false));
    }

    // Offers a port, forcing a new one while not connected.
    public void requestPort() {
        // When already connected this is an ordinary throttled offer. Otherwise the force flag
        // skips both throttles.
        runOnMainThread(() -> offerPortOnMainThread(!connected));
    }

    /**
     * Drops the current channel and immediately offers a new one. The native
     * session ID is regenerated and pending replies are discarded.
     */
    public void resetSession() {
        runOnMainThread(() -> {
            // Closing the old port first makes handleMessage reject anything still arriving on it,
            // because the port no longer matches nativePort.
            closeNativePort();
            pendingResponses.clear();
            inFlightRequestIds.clear();
            // Replies already in the dispatcher compare their captured session against this new
            // value and are dropped.
            sessionId = newSessionId();
            lastOfferUptimeMs = 0L;
            connected = false;
            // Forced so the throttle window of the previous session cannot delay the new channel.
            offerPortOnMainThread(true);
        });
    }

    /**
     * Releases native resources and cancels background retries.
     */
    public void shutdown() {
        // Set before anything else so queued main-thread work, dispatcher callbacks and retry
        // ticks all bail out.
        shutdown = true;
        Runnable closeResources = () -> {
            closeNativePort();
            WebContentsObserver currentObserver = observer;
            if (currentObserver != null) {
                try {
                    currentObserver.destroy();
                } catch (Exception e) {
                    logError("destroy_observer_failed error=" + e.getMessage(), e);
                }
            }
            observer = null;
            observedWebContents = null;
            connected = false;
        };
        // Off the main thread, the port and observer are released later by the posted task, after
        // the executor, dispatcher and maps below are already shut down and cleared.
        if (Looper.myLooper() == Looper.getMainLooper()) closeResources.run();
        else mainHandler.post(closeResources);

        ScheduledFuture<?> scheduledFuture = retryFuture;
        // A tick already running is allowed to finish. It sees the shutdown flag and returns.
        if (scheduledFuture != null) scheduledFuture.cancel(false);
        retryExecutor.shutdown();
        dispatcher.shutdown();
        pendingResponses.clear();
        inFlightRequestIds.clear();
    }

    /**
     * Registers a lifecycle observer for the current native WebContents and
     * translates frame/load transitions into port offers or session resets.
     */
    private void attachObserver() {
        if (shutdown) return;
        WebContents webContents = getWebContents();
        // Returns early for the WebContents already observed, so repeated calls from every offer
        // cost only this check.
        if (webContents == null || webContents.isDestroyed() || webContents == observedWebContents) return;
        WebContentsObserver currentObserver = observer;
        if (currentObserver != null) {
            try {
                // The previous observer is destroyed before a new one is created, so events from
                // an old WebContents stop arriving.
                currentObserver.destroy();
            } catch (Exception e) {
                logError("destroy_observer_failed error=" + e.getMessage(), e);
            }
        }

        observer = new WebContentsObserver(webContents) {
            @Override
            public void renderViewReady() {
                offerPort();
            }

            @Override
            public void didFinishLoad(GlobalRenderFrameHostId frameHostId, GURL url, boolean completed, boolean isMainFrame, int transitionType) {
                // Subframe loads are ignored.
                if (!isMainFrame) return;
                // A main-frame load gets the bridge script re-injected and a fresh port offer.
                sqliteInterface.injectBridgeScriptViaCallback();
                offerPort();
            }

            @Override
            public void didFinishNavigation(NavigationHandle navigation) {
                // Committed cross-document main-frame navigations start a new session;
                // uncommitted and same-document navigations keep the live one.
                if (navigation == null || !navigation.isInPrimaryMainFrame() || navigation.isSameDocument()
                        || !navigation.hasCommitted()) return;
                // A reset both clears cached replies and forces a new offer under a new session
                // ID.
                resetSession();
            }

            @Override
            public void didStopLoading(GURL url, boolean isKnownValid) {
                offerPort();
            }

            @Override
            public void renderProcessGone(boolean wasOomProtected) {
                // The descriptor count and cached-reply count are logged because the renderer and
                // its page-side port are gone.
                logError(
                        "render_process_gone wasOomProtected=" + wasOomProtected
                        + " fds=" + openFileDescriptorCount()
                        + " pendingReplies=" + pendingResponses.size(),
                        null
                );
                // The page-side port died with the renderer, so the channel is rebuilt under a new
                // session.
                resetSession();
            }
        };
        observedWebContents = webContents;
    }

    /**
     * Creates a new ContentShell MessageChannel, keeps the first port natively
     * and transfers the second one to the active main frame with the offer.
     */
    private void offerPortOnMainThread(boolean force) {
        if (shutdown) return;
        // Re-attaching here picks up a WebContents that became available after construction.
        attachObserver();
        long now = android.os.SystemClock.uptimeMillis();
        // An unforced offer does nothing while the handshake is complete and the port is open.
        if (!force && connected && hasUsablePort()) return;

        // Example: with the last offer at 1000 ms, an unforced call at 1300 ms returns here, since
        // the gap of 300 ms is under 500 ms.
        if (!force && lastOfferUptimeMs > 0L && now - lastOfferUptimeMs < OFFER_THROTTLE_MS) {
            return;
        }

        // Continuing that example, at 1800 ms with the offered port still open and no hello yet,
        // the call returns here because the gap of 800 ms is under 2000 ms. At 3100 ms a new
        // channel is offered.
        if (!force && hasUsablePort() && lastOfferUptimeMs > 0L && now - lastOfferUptimeMs < HANDSHAKE_TIMEOUT_MS) {
            return;
        }

        WebContents webContents = getWebContents();
        if (webContents == null || webContents.isDestroyed()) return;

        try {
            // The old channel is dropped before a new one is created. If channel creation then
            // fails, no port exists until a later offer succeeds.
            closeNativePort();
            connected = false;
            MessagePort[] channel = webContents.createMessageChannel();
            if (channel == null || channel.length < 2 || channel[0] == null || channel[1] == null) {
                logError("port_offer_failed reason=invalid_channel", null);
                return;
            }

            MessagePort localPort = channel[0];
            nativePort = localPort;
            // The callback captures localPort so handleMessage can tell messages on this channel
            // from those on a replaced one. It runs on mainHandler.
            localPort.setMessageCallback((message, ports) -> handleMessage(localPort, message, ports), mainHandler);

            JSONObject offer = new JSONObject();
            offer.put("type", "sqlite-bridge-offer");
            offer.put("protocol", PROTOCOL_VERSION);
            offer.put("sessionId", sessionId);
            // Only channel[1] is transferred. channel[0] stays native.
            webContents.postMessageToMainFrame(offer.toString(), SOURCE_ORIGIN, targetOriginFor(webContents), new MessagePort[]{channel[1]});
            // Recorded only after a successful post, so failed attempts do not start the throttle
            // windows.
            lastOfferUptimeMs = now;
        } catch (Exception e) {
            logError("port_offer_failed error=" + e.getMessage(), e);
        }
    }

    /**
     * Accepts only messages from the current native port and routes them by
     * control type. Messages carrying a stale native session ID are ignored.
     */
    private void handleMessage(MessagePort port, String data, MessagePort[] transferredPorts) {
        // Messages from a superseded or closed port are dropped silently.
        if (shutdown || port != nativePort || port.isClosed()) return;

        JSONObject message;
        try {
            // A null payload becomes an empty string, which fails to parse and is logged like any
            // malformed message.
            message = new JSONObject(data == null ? "" : data);
        } catch (JSONException e) {
            logError("message_parse_failed error=" + e.getMessage(), e);
            return;
        }

        // Dropped when a nativeSessionId is present and differs from the current session.
        if (hasStaleNativeSession(message)) return;

        String type = message.optString("type", "");
        if ("hello".equals(type)) {
            // Marks the bridge connected only when the ready control could be queued on an open
            // port.
            if (postControl("ready")) connected = true;
            return;
        }
        if ("ack".equals(type)) {
            handleAck(message);
            return;
        }
        if ("ping".equals(type)) {
            postControl("pong");
            return;
        }

        // Any other type, including a missing one, is treated as a database request. The raw text
        // is passed on, not the parsed object.
        handleSQLiteRequest(data, message);
    }

    /**
     * Starts an async database request unless the same request ID is already in
     * flight or a cached reply exists, in which case the cached reply is re-posted.
     */
    private void handleSQLiteRequest(String requestData, JSONObject message) {
        // Captured now so a reply that finishes after a session reset can be recognized and
        // dropped.
        String requestSessionId = sessionId;
        String requestId = requestIdFrom(message.opt("id"));

        // Requests without an ID skip de-duplication and caching: each one is dispatched, and its
        // reply is posted once and never retried.
        if (requestId != null) {
            PendingResponse pending = pendingResponses.get(requestId);
            if (pending != null) {
                // A repeated ID with a cached reply gets that reply again, and the query is not
                // run twice.
                postPendingResponse(pending);
                return;
            }
            // The add fails when the same ID is already running, and the duplicate is dropped.
            if (!inFlightRequestIds.add(requestId)) return;
        }

        dispatcher.dispatchAsync(requestData, (response, elapsedMs, requestLog) -> {
            if (!requestSessionId.equals(sessionId)) return;
            // The cache key comes from the response's ID through the same normalization used for
            // requests.
            String responseId = requestIdFrom(response.id);
            if (responseId != null) inFlightRequestIds.remove(responseId);

            PendingResponse pending = new PendingResponse(response.data, elapsedMs, requestLog);
            // Cached before posting, so a reply whose first post fails can still be delivered by
            // the retry loop.
            if (responseId != null) pendingResponses.put(responseId, pending);
            postPendingResponse(pending);
            // Only responses that are not ok are logged.
            logFailedResponse(response, pending, requestLog);
        });
    }

    /**
     * Removes pending replies acknowledged by the renderer. Both single-ID and
     * batched ACK formats are accepted.
     */
    private void handleAck(JSONObject message) {
        // The batched form "ids" takes precedence: when it is present, any single "id" field is
        // ignored.
        JSONArray ids = message.optJSONArray("ids");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                String ackId = requestIdFrom(ids.opt(i));
                if (ackId != null) pendingResponses.remove(ackId);
            }
            return;
        }

        String ackId = requestIdFrom(message.opt("id"));
        if (ackId != null) pendingResponses.remove(ackId);
    }

    /**
     * Starts the one-second scheduler that retries disconnect/reconnect and
     * repeatedly posts unacknowledged cached replies. Exceptions are swallowed
     * so one bad tick does not cancel the scheduled task.
     */
    private void startRetryLoop() {
        // Fixed-rate scheduling with a one-second initial delay. A tick that throws would
        // otherwise cancel all later ticks.
        retryFuture = retryExecutor.scheduleAtFixedRate(() -> {
            try {
                runRetryTick();
            } catch (Throwable ignored) {
                // Never let an uncaught throwable cancel the scheduled loop.
            }
        }, RETRY_INTERVAL_MS, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * One retry pass: expire abandoned replies, re-post replies that are due,
     * and post one registry-owned heartbeat snapshot.
     */
    private void runRetryTick() {
        if (shutdown) return;

        // Keeps offering while no handshake has completed. offerPort's own throttles limit how
        // often a channel is actually replaced.
        if (!connected) offerPort();

        long now = android.os.SystemClock.uptimeMillis();
        // Snapshot of the port used to decide, for every cached reply in this pass, whether it was
        // already posted on the current channel.
        MessagePort currentPort = nativePort;
        // ConcurrentHashMap iteration tolerates removals by acks and by other threads during the
        // loop.
        for (Map.Entry<String, PendingResponse> entry : pendingResponses.entrySet()) {
            PendingResponse pending = entry.getValue();

            // Expired: give up on this reply entirely.
            if (ReplyRepostRule.isExpired(now - pending.createdAtMs)) {
                // The two-argument remove succeeds only if the entry still holds this exact
                // object, so a newer reply stored under the same ID is not removed.
                if (pendingResponses.remove(entry.getKey(), pending)) {
                    logError("response_give_up id=" + entry.getKey() + " attempts=" + pending.attempts.get()
                            + " method=" + pending.requestLog.method + " db=" + pending.requestLog.dbName, null);
                }
                continue;
            }

            // ReplyRepostRule decides whether this reply is due for another post.
            boolean portAlreadyServed = currentPort != null && pending.postedPort == currentPort;
            boolean dueForRepost = ReplyRepostRule.shouldRepost(
                    portAlreadyServed,
                    pending.attempts.get(),
                    now - pending.lastPostedAtMs
            );
            if (dueForRepost) {
                postPendingResponseForRetry(entry.getKey(), pending);
            }
        }

        // Heartbeat payload provided by the connection registry.
        postToPort(SQLiteConnectionRegistry.heartbeatPayload());

        reportLoadIfDue(now);
    }

    /**
     * Accumulates counters for replies of at least BIG_REPLY_CHARS characters,
     * remembering the request behind the largest one.
     */
    private void countReplyLoad(PendingResponse pending) {
        // Replies shorter than BIG_REPLY_CHARS are not counted at all.
        int length = pending.responseData.length();
        if (length < BIG_REPLY_CHARS) {
            return;
        }
        synchronized (this) {
            bigReplies++;
            bigReplyChars += length;
            if (length > maxReplyChars) {
                maxReplyChars = length;
                SQLiteBridgeDispatcher.RequestLog request = pending.requestLog;
                String sql = request.sql == null ? "" : request.sql;
                // The SQL is cut to 160 characters so the report stays small.
                if (sql.length() > 160) {
                    sql = sql.substring(0, 160);
                }
                maxReplyRequest = request.method + " " + request.dbName + " " + sql;
            }
        }
    }

    private void reportLoadIfDue(long now) {
        // Example: with the last report at 10 000 ms, ticks return here until 70 000 ms.
        if (now - lastLoadReportAtMs < LOAD_REPORT_INTERVAL_MS) {
            return;
        }
        // Updated before the early return below, so a quiet interval still waits a full minute
        // before the next check.
        lastLoadReportAtMs = now;
        int fds = openFileDescriptorCount();
        long bigCount;
        long chars;
        int maxLen;
        String maxReq;
        synchronized (this) {
            // Nothing is written when there were no big replies and the descriptor count is below
            // the threshold. A count of -1 from a failed read also counts as below.
            if (bigReplies == 0 && fds < FD_REPORT_THRESHOLD) {
                return;
            }
            bigCount = bigReplies;
            chars = bigReplyChars;
            maxLen = maxReplyChars;
            maxReq = maxReplyRequest;
            // Counters are reset while the lock is held, so replies counted after this point go
            // into the next report.
            bigReplies = 0;
            bigReplyChars = 0;
            maxReplyChars = 0;
            maxReplyRequest = "";
        }
        JSONObject record = new JSONObject();
        try {
            record.put("type", fds >= FD_REPORT_THRESHOLD ? 2 : 1);
            record.put("appTag", "sqlite:bridge-load");
            record.put("event", "sqlite.bridge.load");
            record.put("bigReplies", bigCount);
            record.put("bigReplyChars", chars);
            record.put("maxReplyChars", maxLen);
            record.put("maxReplyRequest", maxReq);
            record.put("pendingReplies", pendingResponses.size());
            record.put("fds", fds);
        } catch (JSONException ignored) {
            // Building a small log record cannot realistically fail.
        }
        SQLiteLog.write(record.toString(), fds >= FD_REPORT_THRESHOLD ? 2 : 1);
    }

    private static int openFileDescriptorCount() {
        try {
            // Each entry in this Linux directory is one open descriptor of the process. Null or an
            // exception yields -1.
            String[] descriptors = new File("/proc/self/fd").list();
            return descriptors == null ? -1 : descriptors.length;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Sends a control/heartbeat payload that is not cached and not ACK-protected.
     */
    private boolean postToPort(String data) {
        // Returns true once the post is queued, not once it is delivered. The port is checked
        // again on the main thread before posting.
        if (!hasUsablePort()) return false;
        runOnMainThread(() -> {
            if (shutdown) return;
            MessagePort currentPort = nativePort;
            if (currentPort == null || currentPort.isClosed()) return;
            try {
                currentPort.postMessage(data, EMPTY_PORTS);
            } catch (Exception e) {
                logError("post_message_failed error=" + e.getMessage(), e);
            }
        });
        return true;
    }

    /**
     * Builds and posts a bridge-control payload with the current native session.
     */
    private boolean postControl(String type) {
        try {
            JSONObject control = new JSONObject();
            control.put("type", type);
            control.put("protocol", PROTOCOL_VERSION);
            // Carries the current session so the page can match controls to the offer.
            control.put("sessionId", sessionId);
            return postToPort(control.toString());
        } catch (JSONException e) {
            logError("control_build_failed type=" + type + " error=" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Initial response post on the main thread. Returns false only when no
     * usable port exists.
     */
    private boolean postPendingResponse(PendingResponse pending) {
        // On the main thread the post runs inline. Elsewhere it is queued, and the result only
        // reflects the port state at call time.
        if (!hasUsablePort()) return false;
        runOnMainThread(() -> postResponseOnMainThread(pending));
        return true;
    }

    /**
     * Re-post variant used by the retry loop. Checks the current registry
     * entry and repost policy again on main before touching the port.
     */
    private void postPendingResponseForRetry(String responseKey, PendingResponse pending) {
        if (!hasUsablePort()) return;
        // Always queued, because this is called from the retry thread.
        mainHandler.post(() -> {
            // Skipped if the entry was acknowledged, expired or replaced between the tick and this
            // task.
            if (shutdown || pendingResponses.get(responseKey) != pending) return;
            MessagePort currentPort = nativePort;
            boolean portAlreadyServed = currentPort != null && pending.postedPort == currentPort;
            // The repost rule is checked again with a fresh clock and the port as it is now, since
            // both may have changed while the task waited in the queue.
            if (!ReplyRepostRule.shouldRepost(portAlreadyServed, pending.attempts.get(), android.os.SystemClock.uptimeMillis() - pending.lastPostedAtMs)) {
                return;
            }
            postResponseOnMainThread(pending);
        });
    }

    /**
     * Posts the cached response strictly to the current native port. On success,
     * records the delivery so the retry loop can apply the repost policy. If the
     * post fails, the delivery is not recorded.
     */
    private void postResponseOnMainThread(PendingResponse pending) {
        if (shutdown) return;
        MessagePort currentPort = nativePort;
        if (currentPort == null || currentPort.isClosed()) return;
        try {
            currentPort.postMessage(pending.responseData, EMPTY_PORTS);
            // Recorded only after postMessage returns without throwing, so a failed post leaves
            // the attempt count and timestamps unchanged.
            pending.markPosted(currentPort, android.os.SystemClock.uptimeMillis());
            // Counted on every successful post, so a large reply that is re-posted is counted
            // again each time.
            countReplyLoad(pending);
        } catch (Exception e) {
            logError("post_message_failed error=" + e.getMessage(), e);
        }
    }

    // Guard: messages tagged with an old native session ID are ignored.
    private boolean hasStaleNativeSession(JSONObject message) {
        String nativeSession = message.optString("nativeSessionId", "");
        // A missing or empty nativeSessionId is accepted. Only a non-empty, different value marks
        // the message as stale.
        return !nativeSession.isEmpty() && !nativeSession.equals(sessionId);
    }

    // Drops channel and resets handshake state.
    private void closeNativePort() {
        MessagePort currentPort = nativePort;
        // Cleared before closing, so callbacks racing with the close already fail the port
        // identity check.
        nativePort = null;
        connected = false;
        if (currentPort == null || currentPort.isClosed()) return;
        try {
            currentPort.close();
        } catch (Exception e) {
            logError("close_port_failed error=" + e.getMessage(), e);
        }
    }

    // True when not shut down and the native port exists and is open.
    private boolean hasUsablePort() {
        if (shutdown) return false;
        MessagePort currentPort = nativePort;
        return currentPort != null && !currentPort.isClosed();
    }

    // activeShell WebContents is the primary target; null before shell is ready.
    private WebContents getWebContents() {
        try {
            // Returns null until a shell manager with an active shell exists, and every caller
            // treats null as try later.
            if (webView.getShellManager() == null || webView.getShellManager().getActiveShell() == null) {
                return null;
            }
            return webView.getShellManager().getActiveShell().getWebContents();
        } catch (Exception e) {
            logError("get_webcontents_failed error=" + e.getMessage(), e);
            return null;
        }
    }

    // Prefer committed origin; fall back to visible URL; last resort is dev default.
    private String targetOriginFor(WebContents webContents) {
        // Example: a committed URL with scheme "https", host "h" and port "8443" gives the origin
        // built from those three parts, and the visible URL is not consulted.
        String committedOrigin = originFrom(webContents.getLastCommittedUrl());
        if (committedOrigin != null) return committedOrigin;

        String visibleOrigin = originFrom(webContents.getVisibleUrl());
        if (visibleOrigin != null) return visibleOrigin;

        return LOCAL_DEV_ORIGIN;
    }

    // GURL -> "scheme://host[:port]"; returns null for URLs without scheme or host.
    private String originFrom(GURL url) {
        // Invalid, empty or null URLs produce no origin, so the next fallback applies.
        if (url == null || !url.isValid() || url.isEmpty()) return null;

        String scheme = url.getScheme();
        String host = url.getHost();
        if (scheme == null || scheme.isEmpty() || host == null || host.isEmpty()) return null;

        StringBuilder origin = new StringBuilder();
        origin.append(scheme).append("://").append(host);
        String port = url.getPort();
        // The port is appended only when the URL names one explicitly.
        if (port != null && !port.isEmpty()) {
            origin.append(':').append(port);
        }
        return origin.toString();
    }

    /**
     * Normalizes a JSON id value to a String; null for missing or JSON null ids.
     */
    private String requestIdFrom(Object value) {
        // Absent IDs and JSON null both map to null. A numeric 7 and the string "7" map to the
        // same key.
        if (value == null || value == JSONObject.NULL) return null;
        return String.valueOf(value);
    }

    // New per session so stale messages can be rejected.
    private String newSessionId() {
        // A random UUID each time, so a session ID left over from an earlier channel does not
        // equal the new one.
        return UUID.randomUUID().toString();
    }

    // WebContents APIs are allowed on main only (caller may be on retryExecutor).
    private void runOnMainThread(Runnable action) {
        // Runs inline on the main thread, which keeps the order of steps the same as the caller's.
        // Otherwise the action is queued behind earlier work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Logs failed database responses with request context, without dumping
     * full payloads.
     */
    private void logFailedResponse(SQLiteBridgeDispatcher.Response response, PendingResponse pending, SQLiteBridgeDispatcher.RequestLog requestLog) {
        // Successful responses are not logged here.
        if (response.ok) return;
        logError(
                "response id=" + response.id
                        + " method=" + requestLog.method
                        + " db=" + requestLog.dbName
                        + " elapsed=" + pending.elapsedMs + "ms"
                        + " size=" + pending.responseData.length()
                        + " error=" + response.error,
                null
        );
    }

    /**
     * Logs bridge-internal errors to logcat and mirrors the line to the file log.
     */
    private void logError(String message, Throwable throwable) {
        // The running total counts every error since construction, including parse, post and close
        // failures.
        String line = LOG_PREFIX + " error " + message + " total=" + totalErrors.incrementAndGet();
        if (throwable == null) {
            Log.e(TAG, line);
        } else {
            Log.e(TAG, line, throwable);
        }
        // Every error line also goes to the file log at level 2.
        SQLiteLog.write(line, 2);
    }

    // Delivery + attempt tracking; the retry loop reads these under ReplyRepostRule.
    private static class PendingResponse {
        /**
         * The exact text that is posted again on each retry. Its length also feeds the load
         * counters.
         */
        final String responseData;
        final long elapsedMs;
        final SQLiteBridgeDispatcher.RequestLog requestLog;
        /**
         * Stamped at construction, just after the dispatcher reply arrives. Expiry in the retry
         * loop is measured from this time.
         */
        final long createdAtMs = android.os.SystemClock.uptimeMillis();
        final AtomicInteger attempts = new AtomicInteger(0);
        /**
         * The port of the last successful post. It stays null until the first post succeeds.
         */
        volatile MessagePort postedPort;
        /**
         * Zero until the first successful post, so the time since the last post counts from the
         * uptime clock's origin until then.
         */
        volatile long lastPostedAtMs;

        PendingResponse(String responseData, long elapsedMs, SQLiteBridgeDispatcher.RequestLog requestLog) {
            this.responseData = responseData;
            this.elapsedMs = elapsedMs;
            this.requestLog = requestLog;
        }

        /**
         * Called only after a post did not throw. The retry loop reads these three values without
         * a lock, which is why they are volatile or atomic.
         */
        void markPosted(MessagePort port, long nowMs) {
            postedPort = port;
            lastPostedAtMs = nowMs;
            attempts.incrementAndGet();
        }
    }
}
