// Stand-in for the eyebrow-bot recording extension. It connects to BrowserBot's websocket, builds
// HAR 1.2 data from the chromedriver performance log entries that BrowserBot forwards to it, and
// streams pages and entries back, one JSON object a message.

const SERVER_URL = "ws://127.0.0.1:8999/";
const KEEPALIVE_MS = 20000;
const ALL_RESOURCE_TYPES = ["main_frame", "sub_frame", "stylesheet", "script", "image", "font", "object",
  "xmlhttprequest", "ping", "csp_report", "media", "websocket", "webtransport", "webbundle", "other"];
const HEADERS_RULE_ID = 1;
const USER_AGENT_RULE_ID = 2;

let socket = null;
let queue = Promise.resolve();
let lastSessionId = 0;
let session = null;

function send(obj) {
  if (socket && socket.readyState === WebSocket.OPEN) {
    socket.send(JSON.stringify(obj));
  }
}

// Every message and timer runs in turn, so an answer never overtakes the one before it.
function enqueue(job) {
  queue = queue.then(job).catch((e) => console.error("eyebrow-bot:", e));
}

function connect() {
  socket = new WebSocket(SERVER_URL);
  socket.onopen = () => send({ connected: true });
  socket.onmessage = (event) => enqueue(() => handleControl(JSON.parse(event.data)));
  socket.onclose = () => {
    socket = null;
    setTimeout(connect, 1000);
  };
}

// Until the performance log names the recorded tab, the first tab that starts loading a page
// after the session started stands for it.
chrome.tabs.onUpdated.addListener((tabId, changeInfo, tab) => {
  if (session && session.loadingTabId == null && changeInfo.status === "loading" && tab.url !== "about:blank") {
    session.loadingTabId = tabId;
  }
});

// A proxy's challenge is answered once a request with the session's proxy credentials; asked again,
// they were wrong, and the proxy's answer stands.
chrome.webRequest.onAuthRequired.addListener((details) => {
  const proxy = session && session.config.botOptions && session.config.botOptions.proxyOptions;
  if (!details.isProxy || !proxy || !proxy.proxyAuth) {
    return {};
  }
  if (session.proxyAuthAnswered.has(details.requestId)) {
    return { cancel: true };
  }
  session.proxyAuthAnswered.add(details.requestId);
  return { authCredentials: { username: proxy.proxyAuth.username, password: proxy.proxyAuth.password || "" } };
}, { urls: ["<all_urls>"] }, ["blocking"]);

// A message now and then keeps the service worker, and so the connection, alive while idle.
setInterval(() => send({ connected: true }), KEEPALIVE_MS);
connect();

async function handleControl(msg) {
  switch (msg.control) {
    case "startRecording":
      return startRecording(msg.config);
    case "performanceLog":
      return session && !session.committed && recordEvent(JSON.parse(msg.message));
    case "stopRecording":
      return session && triggerStop(msg.timedout);
    case "commitHar":
      return session && session.id === msg.sessionId && commitHar(msg.timedout);
    case "takeScreenshot":
      return takeScreenshot();
    case "closeWindow":
      return closeRecordedTab();
  }
}

async function startRecording(config) {
  if (session) {
    clearTimers(session);
  }
  session = {
    id: ++lastSessionId,
    config: config,
    startWallTime: Date.now() / 1000,
    target: null,
    tabId: null,
    loadingTabId: null,
    pages: [],
    requests: new Map(),
    proxyAuthAnswered: new Set(),
    lastTimestamp: 0,
    lastActivity: Date.now(),
    loadFired: false,
    stopped: false,
    committed: false
  };
  const current = session;
  try {
    await applyBotOptions(config.botOptions || {});
  } catch (e) {
    console.error("eyebrow-bot: bot options not applied:", e);
  }
  current.recordingTimer = setTimeout(() => enqueue(() => onRecordingTimeout(current)), config.recordingTimeoutMs);
  if (config.singlePageLoadMode) {
    current.inactivityTimer = setInterval(() => enqueue(() => checkPageLoaded(current)), 100);
  }
  send({ ready: true, sessionId: current.id });
}

async function applyBotOptions(options) {
  const rules = [];
  if (options.mainFrameHeaders) {
    rules.push(setHeadersRule(HEADERS_RULE_ID, ["main_frame"], options.mainFrameHeaders));
  }
  if (options.customUserAgent) {
    rules.push(setHeadersRule(USER_AGENT_RULE_ID, ALL_RESOURCE_TYPES, { "User-Agent": options.customUserAgent }));
  }
  await chrome.declarativeNetRequest.updateSessionRules({
    removeRuleIds: [HEADERS_RULE_ID, USER_AGENT_RULE_ID],
    addRules: rules
  });
  const proxy = options.proxyOptions;
  if (proxy && proxy.host) {
    await chrome.proxy.settings.set({
      scope: "regular",
      value: {
        mode: "fixed_servers",
        rules: { singleProxy: { host: proxy.host, port: proxy.port }, bypassList: proxy.bypassList || [] }
      }
    });
  } else {
    await chrome.proxy.settings.clear({ scope: "regular" });
  }
}

function setHeadersRule(id, resourceTypes, headers) {
  return {
    id: id,
    priority: 1,
    action: {
      type: "modifyHeaders",
      requestHeaders: Object.keys(headers).map((name) => ({ header: name, operation: "set", value: headers[name] }))
    },
    condition: { resourceTypes: resourceTypes }
  };
}

function clearTimers(s) {
  clearTimeout(s.recordingTimer);
  clearInterval(s.inactivityTimer);
}

function recordEvent(logEntry) {
  const method = logEntry.message.method;
  const params = logEntry.message.params || {};
  const target = logEntry.webview;
  if (params.timestamp) {
    session.lastTimestamp = Math.max(session.lastTimestamp, params.timestamp);
  }
  if (method === "Network.requestWillBeSent") {
    onRequest(params, target);
    return;
  }
  if (target !== session.target) {
    return;
  }
  // Once stopped, page events come from the window being cleared, not from the recorded page.
  const page = session.stopped ? null : session.pages[session.pages.length - 1];
  const request = session.requests.get(params.requestId);
  switch (method) {
    case "Network.responseReceived":
      if (request) {
        request.response = params.response;
        if (request.isDocument && (params.response.status === 401 || params.response.status === 407)) {
          request.authError = params.response.status === 401 ? "httpAuthError" : "proxyAuthError";
          updatePage(request.page, { _error: request.authError });
        }
      }
      break;
    case "Network.dataReceived":
      if (request) {
        request.size += params.dataLength;
      }
      break;
    case "Network.loadingFinished":
      if (request) {
        request.encodedDataLength = params.encodedDataLength;
        finishRequest(request, params.timestamp);
      }
      break;
    case "Network.loadingFailed":
      if (request) {
        request.errorText = params.errorText;
        // The failure that follows an unanswered challenge leaves its authentication error standing
        if (request.isDocument && !request.authError) {
          updatePage(request.page, { _error: params.errorText });
        }
        finishRequest(request, params.timestamp);
      }
      break;
    case "Page.domContentEventFired":
      if (page) {
        page.onContentLoad = sinceStart(page, params.timestamp);
        updatePage(page, { pageTimings: { onContentLoad: page.onContentLoad, onLoad: page.onLoad } });
      }
      break;
    case "Page.loadEventFired":
      if (page) {
        page.onLoad = sinceStart(page, params.timestamp);
        updatePage(page, { pageTimings: { onContentLoad: page.onContentLoad, onLoad: page.onLoad } });
        session.loadFired = true;
        session.lastActivity = Date.now();
      }
      break;
  }
}

function onRequest(params, target) {
  const isDocument = params.type === "Document" && params.frameId === target;
  // Requests that started before this session are none of its business.
  if (params.wallTime < session.startWallTime) {
    return;
  }
  if (session.target === null) {
    if (!isDocument) {
      return;
    }
    session.target = target;
    session.tabId = chrome.debugger.getTargets().then((targets) => {
      const info = targets.find((t) => t.id === target);
      return info ? info.tabId : null;
    });
  }
  if (target !== session.target) {
    return;
  }
  const previous = session.requests.get(params.requestId);
  if (previous && params.redirectResponse) {
    previous.response = params.redirectResponse;
    previous.redirectURL = params.request.url;
    finishRequest(previous, params.timestamp);
  } else if (isDocument) {
    addPage(params);
  }
  const page = previous ? previous.page : session.pages[session.pages.length - 1];
  if (!page) {
    return;
  }
  session.requests.set(params.requestId, {
    id: params.requestId,
    page: page,
    isDocument: isDocument,
    request: params.request,
    startTimestamp: params.timestamp,
    wallTime: params.wallTime,
    response: null,
    redirectURL: "",
    size: 0,
    encodedDataLength: -1,
    errorText: null
  });
  session.lastActivity = Date.now();
}

function addPage(params) {
  const page = {
    id: "page_" + (session.pages.length + 1),
    startTimestamp: params.timestamp,
    onContentLoad: -1,
    onLoad: -1
  };
  session.pages.push(page);
  session.loadFired = false;
  stream("addPage", {
    page: {
      id: page.id,
      startedDateTime: isoDate(params.wallTime),
      pageTimings: { onContentLoad: -1, onLoad: -1 }
    }
  });
}

function updatePage(page, fields) {
  stream("updatePage", Object.assign({ pageId: page.id }, fields));
}

function sinceStart(page, timestamp) {
  return Math.round((timestamp - page.startTimestamp) * 1000);
}

function stream(command, payload) {
  payload.sessionId = session.id;
  send({ streaming: command, payload: payload });
}

function finishRequest(request, endTimestamp) {
  session.requests.delete(request.id);
  session.lastActivity = Date.now();
  stream("addEntry", harEntry(request, endTimestamp));
}

function harEntry(request, endTimestamp) {
  const response = request.response || {};
  const timing = response.timing;
  const total = Math.max(0, (endTimestamp - request.startTimestamp) * 1000);
  let blocked = 0, send = 0, wait = total, receive = 0;
  if (timing) {
    blocked = Math.max(0, (timing.requestTime - request.startTimestamp) * 1000 + timing.sendStart);
    send = Math.max(0, timing.sendEnd - timing.sendStart);
    wait = Math.max(0, timing.receiveHeadersEnd - timing.sendEnd);
    receive = Math.max(0, (endTimestamp - timing.requestTime) * 1000 - timing.receiveHeadersEnd);
  }
  const httpVersion = response.protocol ? response.protocol.toUpperCase() : "";
  const entry = {
    pageref: request.page.id,
    startedDateTime: isoDate(request.wallTime),
    time: Math.round(total),
    request: {
      method: request.request.method,
      url: request.request.url,
      httpVersion: httpVersion,
      headers: headerList(request.request.headers),
      queryString: queryString(request.request.url),
      cookies: [],
      headersSize: -1,
      bodySize: request.request.postData ? request.request.postData.length : -1
    },
    response: {
      status: response.status || 0,
      statusText: response.statusText || "",
      httpVersion: httpVersion,
      headers: headerList(response.headers),
      cookies: [],
      content: { size: request.size, mimeType: response.mimeType || "x-unknown" },
      redirectURL: request.redirectURL,
      headersSize: -1,
      bodySize: request.encodedDataLength
    },
    cache: {},
    timings: { blocked: Math.round(blocked), send: Math.round(send), wait: Math.round(wait), receive: Math.round(receive) }
  };
  if (request.errorText) {
    entry._error = request.errorText;
  }
  return entry;
}

function headerList(headers) {
  return Object.keys(headers || {}).map((name) => ({ name: name, value: String(headers[name]) }));
}

function queryString(url) {
  try {
    return Array.from(new URL(url).searchParams, ([name, value]) => ({ name: name, value: value }));
  } catch (e) {
    return [];
  }
}

function isoDate(wallTime) {
  return new Date(wallTime * 1000).toISOString();
}

async function checkPageLoaded(s) {
  if (s !== session || s.stopped || !s.loadFired || s.requests.size > 0) {
    return;
  }
  if (Date.now() - s.lastActivity >= s.config.inactivityTimeoutMs) {
    // The loaded page is captured, for a request that asked for a screenshot of it
    await takeScreenshot();
    triggerStop(false);
  }
}

async function onRecordingTimeout(s) {
  if (s !== session || s.stopped) {
    return;
  }
  if (s.config.takeTimeoutScreenshot) {
    await takeScreenshot();
  }
  triggerStop(true);
}

function triggerStop(timedout) {
  if (session.stopped) {
    return;
  }
  session.stopped = true;
  clearTimers(session);
  send({ info: "triggeredStop", sessionId: session.id, timedout: !!timedout });
}

function commitHar(timedout) {
  // What is still open goes out with what is known of it, up to the last event seen.
  for (const request of Array.from(session.requests.values())) {
    finishRequest(request, Math.max(session.lastTimestamp, request.startTimestamp));
  }
  session.committed = true;
  clearTimers(session);
  send({ finalizeHar: true, timedout: !!timedout });
}

async function recordedTabId() {
  if (!session) {
    return null;
  }
  const tabId = session.tabId ? await session.tabId : null;
  return tabId != null ? tabId : session.loadingTabId;
}

// A tab just brought to the front may have no frame to read yet: it is tried again shortly.
async function captureJpeg(windowId) {
  for (let attempt = 1; ; attempt++) {
    try {
      return await Promise.race([
        chrome.tabs.captureVisibleTab(windowId, { format: "jpeg" }),
        new Promise((resolve, reject) => setTimeout(() => reject(new Error("capture timed out")), 1000))
      ]);
    } catch (e) {
      if (attempt === 5) {
        throw e;
      }
      await new Promise((resolve) => setTimeout(resolve, 200));
    }
  }
}

async function takeScreenshot() {
  const tabId = await recordedTabId();
  if (tabId == null) {
    return;
  }
  try {
    const tab = await chrome.tabs.update(tabId, { active: true });
    send({ addScreenshot: true, screenshot: await captureJpeg(tab.windowId) });
  } catch (e) {
    console.error("eyebrow-bot: no screenshot:", e);
  }
}

async function closeRecordedTab() {
  const tabId = await recordedTabId();
  if (tabId != null) {
    try {
      await chrome.tabs.remove(tabId);
    } catch (e) {
      // Already closed
    }
  }
}
