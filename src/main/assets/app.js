(function () {
  'use strict';
  var mobile = new URLSearchParams(location.search).has('mobile');
  var tv = !mobile;
  var TOKEN = /^HV2-[A-Za-z0-9_-]{43}$/;
  var PAGE = 200;
  var DEMO = 'https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8';
  var $ = function (id) { return document.getElementById(id); };

  // Every bridge call goes through here: missing bridge or method gives undefined. Java bridge
  // methods match on argument count, so exactly the given arguments are passed on.
  function call(name, a, b, c) {
    var o = window.SytelorTV, n = arguments.length - 1;
    if (!o || typeof o[name] !== 'function') return undefined;
    try { return n === 0 ? o[name]() : n === 1 ? o[name](a) : n === 2 ? o[name](a, b) : o[name](a, b, c); }
    catch (e) { return undefined; }
  }
  function load(key, fallback) {
    try { var v = localStorage.getItem(key); return v == null ? fallback : JSON.parse(v); } catch (e) { return fallback; }
  }
  function save(key, value) {
    try { localStorage.setItem(key, JSON.stringify(value)); return true; } catch (e) { return false; }
  }
  function drop(key) { try { localStorage.removeItem(key); } catch (e) { /* ignore */ } }
  function setStatus(id, text, error) {
    var el = $(id);
    el.textContent = text || '';
    el.classList.toggle('error', !!error);
  }
  function fmt(s) {
    s = Math.max(0, Math.floor(s || 0));
    var h = Math.floor(s / 3600), m = Math.floor(s / 60) % 60, x = s % 60;
    return (h ? h + ':' + (m < 10 ? '0' : '') : '') + m + ':' + (x < 10 ? '0' : '') + x;
  }
  function parseJSON(text, fallback) { try { return JSON.parse(text); } catch (e) { return fallback; } }

  // ---- State ----
  var accountId = load('sytelor.accountId', '') || '';
  var token = load('sytelor.accountToken', '') || '';
  var entries = load('sytelor.playlist', []);
  if (!Array.isArray(entries)) entries = [];
  var prefs = load('sytelor.prefs', null) || { audioLanguage: 'de', subtitleLanguage: 'off' };
  var progress = {};
  // The account's profiles ({ id, name }) and the chosen one's id; '' is the whole account.
  var profiles = { list: [], chosen: '' };
  var picks = {};
  var limit = PAGE, filterText = '';
  var selectedRef = null, playingRef = null, previewActive = false;
  var autopilotTried = {};
  var openPanel = null, lastFocus = null, lastRow = -1;

  function item(e) { return { ref: e.ref, name: e.name, kind: e.kind, url: e.url }; }
  function indexOf(ref) {
    for (var i = 0; i < entries.length; i++) if (entries[i].ref === ref) return i;
    return -1;
  }

  // ---- M3U ----
  // "#EXTINF:<duration> key="value" ...,<name>" followed by the URL line. Duration -1 is live.
  function parseM3U(text) {
    var lines = String(text).replace(/^\uFEFF/, '').split(/\r?\n|\r/);
    var list = [], info = null, skipped = 0;
    lines.forEach(function (raw) {
      var line = raw.trim();
      if (!line) return;
      if (/^#EXTINF:/i.test(line)) {
        var rest = line.slice(8), attrs = {}, m;
        var dur = parseFloat(rest);
        var comma = -1, quoted = false;
        for (var i = 0; i < rest.length; i++) {
          if (rest[i] === '"') quoted = !quoted;
          else if (rest[i] === ',' && !quoted) { comma = i; break; }
        }
        var head = comma < 0 ? rest : rest.slice(0, comma);
        var re = /([\w-]+)="([^"]*)"/g;
        while ((m = re.exec(head))) attrs[m[1].toLowerCase()] = m[2];
        info = { live: dur === -1, attrs: attrs, name: comma < 0 ? '' : rest.slice(comma + 1).trim() };
        return;
      }
      if (line.charAt(0) === '#') return;
      if (!info) return;
      // As the app checks it: http or https, a host, no user info.
      if (/^https?:\/\/(?!:)[^\s@\/?#]+([\/?#].*)?$/i.test(line)) {
        var id = (info.attrs['tvg-id'] || '').trim();
        list.push({
          ref: id || line,
          name: info.name || info.attrs['tvg-name'] || line,
          kind: info.live ? 'live' : 'vod',
          url: line
        });
      } else skipped++;
      info = null;
    });
    return { list: list, skipped: skipped };
  }

  // ---- Progress ----
  function progressKey(id) { return 'sytelor.progress.' + id; }
  function storeProgress(scope, list) {
    if (!scope || !list || !list.length) return;
    var map = scope === progressScope() ? progress : load(progressKey(scope), {}) || {};
    list.forEach(function (e) {
      if (!e || !e.ref) return;
      var old = map[e.ref];
      if (old && (old.updatedAt || 0) > (e.updatedAt || 0)) return;
      map[e.ref] = { title: e.title || '', kind: e.kind || '', position: +e.position || 0,
        duration: +e.duration || 0, completed: !!e.completed, updatedAt: +e.updatedAt || 0 };
    });
    var keys = Object.keys(map);
    if (keys.length > 2000) {
      keys.sort(function (a, b) { return map[a].updatedAt - map[b].updatedAt; });
      keys.slice(0, keys.length - 2000).forEach(function (k) { delete map[k]; });
    }
    if (!save(progressKey(scope), map)) return;
    // Only acknowledged once stored, so the native side keeps anything the page could not save.
    list.forEach(function (e) { if (e && e.ref) call('ackProgress', scope, String(e.ref), +e.updatedAt || 0); });
    if (scope === progressScope()) updateProgressLabels();
  }
  function syncPending() {
    if (!accountId) return;
    var pending = parseJSON(call('getPendingProgress', progressScope()) || '[]', []);
    if (Array.isArray(pending)) storeProgress(progressScope(), pending);
  }
  function progressText(e) {
    var p = progress[e.ref];
    if (!p || e.kind === 'live') return '';
    if (p.completed) return 'gesehen';
    return p.position > 0 ? fmt(p.position) + (p.duration > 0 ? ' / ' + fmt(p.duration) : '') : '';
  }

  // ---- List ----
  function el(tag, cls, text) {
    var n = document.createElement(tag);
    if (cls) n.className = cls;
    if (text) n.textContent = text;
    return n;
  }
  function rowEl(i) { return $('entries').querySelector('li[data-index="' + i + '"]'); }
  function render() {
    var ul = $('entries'), q = filterText.toLowerCase(), shown = 0, total = 0;
    var frag = document.createDocumentFragment();
    entries.forEach(function (e, i) {
      if (q && e.name.toLowerCase().indexOf(q) < 0) return;
      total++;
      if (shown >= limit) return;
      shown++;
      var li = el('li', '', '');
      li.dataset.index = i;
      var play = li.appendChild(el('button', 'play', 'Abspielen'));
      play.type = 'button';
      play.setAttribute('aria-label', 'Abspielen: ' + e.name);
      li.appendChild(el('span', 'name', e.name));
      li.appendChild(el('span', 'kind ' + e.kind, e.kind === 'live' ? 'Live' : 'Abruf'));
      li.appendChild(el('span', 'prog', progressText(e)));
      if (e.kind === 'live') {
        var box = li.appendChild(el('input', 'pick', ''));
        box.type = 'checkbox';
        box.checked = !!picks[i];
        box.setAttribute('aria-label', 'Für Multiview auswählen: ' + e.name);
      }
      frag.appendChild(li);
    });
    ul.textContent = '';
    ul.appendChild(frag);
    $('moreBtn').hidden = total <= shown;
    markRows();
    updateMultiview();
  }
  function markRows() {
    [].forEach.call($('entries').children, function (li) {
      var e = entries[+li.dataset.index];
      li.classList.toggle('selected', !!e && e.ref === selectedRef);
      li.classList.toggle('playing', !!e && e.ref === playingRef);
    });
  }
  function updateProgressLabels() {
    [].forEach.call($('entries').children, function (li) {
      var e = entries[+li.dataset.index];
      if (e) li.querySelector('.prog').textContent = progressText(e);
    });
  }
  function ensureShown(i) {
    if (rowEl(i)) return;
    filterText = '';
    $('filter').value = '';
    limit = Math.ceil((i + 1) / PAGE) * PAGE;
    render();
  }
  function multiviewLimit() {
    var n = call('getMultiviewLimit');
    return typeof n === 'number' && n >= 2 ? Math.min(n, 4) : 4;
  }
  function pickedIndexes() {
    return Object.keys(picks).map(Number).filter(function (i) { return entries[i] && entries[i].kind === 'live'; })
      .sort(function (a, b) { return a - b; });
  }
  function updateMultiview() {
    var n = pickedIndexes().length, max = multiviewLimit();
    $('multiviewBtn').disabled = n < 2 || n > max;
    $('multiviewHint').textContent = n
      ? n + ' von höchstens ' + max + ' Live-Sendern ausgewählt' + (n < 2 ? ' – mindestens 2 wählen.' : '.')
      : 'Für Multiview 2 bis ' + max + ' Live-Sender ankreuzen.';
  }
  function acceptPlaylist(text, source) {
    var parsed = parseM3U(text);
    if (!parsed.list.length) {
      setStatus('catalogStatus', 'Keine abspielbaren Einträge gefunden. Ist das eine M3U-Playlist?', true);
      return;
    }
    entries = parsed.list;
    picks = {};
    limit = PAGE;
    filterText = '';
    $('filter').value = '';
    var live = entries.filter(function (e) { return e.kind === 'live'; }).length;
    var stored = save('sytelor.playlist', entries);
    save('sytelor.playlistUrl', source);
    render();
    setStatus('catalogStatus', entries.length + ' Einträge geladen (' + live + ' live, ' + (entries.length - live) +
      ' auf Abruf).' + (parsed.skipped ? ' ' + parsed.skipped + ' ohne gültige HTTP(S)-Adresse übersprungen.' : '') +
      (stored ? '' : ' Zu groß zum Speichern: nach einem Neustart bitte erneut laden.'));
  }
  function loadLink() {
    var link = $('m3uUrl').value.trim();
    if (!/^https?:\/\/\S+$/i.test(link)) {
      setStatus('catalogStatus', 'Bitte eine gültige HTTP- oder HTTPS-Adresse eingeben.', true);
      return;
    }
    setStatus('catalogStatus', 'Playlist wird geladen …');
    fetch('/native/catalog?url=' + encodeURIComponent(link)).then(function (res) {
      return res.text().then(function (text) {
        var json = /json/i.test(res.headers.get('content-type') || '') || !res.ok ? parseJSON(text, null) : null;
        if (!res.ok || (json && json.error)) {
          throw { message: json && json.error ? json.error : 'Der Anbieter antwortet mit HTTP ' + res.status + '.', own: true };
        }
        acceptPlaylist(text, link);
      });
    }).catch(function (err) {
      setStatus('catalogStatus', err && err.own ? err.message
        : 'Die Playlist konnte nicht geladen werden. Adresse und Internetverbindung prüfen.', true);
    });
  }

  // ---- Playback ----
  function account() {
    if (!accountId || !TOKEN.test(token)) {
      setStatus('catalogStatus', 'Bitte zuerst Konto-ID und Zugangscode unter „Konto“ speichern.', true);
      return false;
    }
    if (!window.SytelorTV) setStatus('catalogStatus', 'Die Wiedergabe ist nur in der Sytelor-App möglich.', true);
    return true;
  }
  function previewRect() {
    if (!tv) return null;
    var r = $('previewBox').getBoundingClientRect();
    if (r.width < 16 || r.height < 16) return null;
    return { x: r.left, y: r.top, width: r.width, height: r.height,
      viewportWidth: window.innerWidth, viewportHeight: window.innerHeight };
  }
  function play(i) {
    var e = entries[i];
    if (!e || !account()) return;
    var list = entries, start = i;
    if (list.length > 10000) {
      var from = Math.max(0, Math.min(i - 5000, list.length - 10000));
      list = list.slice(from, from + 10000);
      start = i - from;
    }
    var p = progress[e.ref];
    var cmd = {
      items: list.map(item), startIndex: start, autoplay: true,
      startPosition: p && !p.completed && p.position > 0 ? p.position : 0,
      accountToken: token, accountId: accountId, progressScope: progressScope(),
      preferences: prefs
    };
    var rect = tv && call('supportsPreview') === true && $('previewOn').checked ? previewRect() : null;
    if (rect) cmd.previewRect = rect;
    previewActive = !!rect;
    autopilotTried = {};
    selectedRef = playingRef = e.ref;
    markRows();
    setStatus('playbackStatus', 'Starte: ' + e.name);
    call('playQueue', JSON.stringify(cmd));
  }
  function multiview() {
    var idx = pickedIndexes(), max = multiviewLimit();
    if (idx.length < 2 || idx.length > max) { updateMultiview(); return; }
    if (!account()) return;
    previewActive = false;
    call('playQueue', JSON.stringify({
      multiview: true, items: idx.map(function (i) { return item(entries[i]); }),
      accountToken: token, accountId: accountId,
      preferences: prefs
    }));
  }
  // The one demo stream plays without an account and keeps no progress.
  function demo() {
    previewActive = false;
    setStatus('playbackStatus', 'Starte: Demo');
    call('playQueue', JSON.stringify({
      demo: true, items: [{ ref: 'demo', name: 'Demo', kind: 'vod', url: DEMO }], startIndex: 0, autoplay: true,
      preferences: prefs
    }));
  }
  function control(cmd) { call('playbackControl', JSON.stringify(cmd)); }
  function fullscreen() { previewActive = false; call('setPreviewRect', 'null'); }
  function closePreview() { if (previewActive) { previewActive = false; call('closePreview'); } }

  // ---- Focus and D-pad ----
  function focusables(root) {
    return [].filter.call((root || document).querySelectorAll('button,input,select,textarea,a[href]'), function (el) {
      return !el.disabled && el.getClientRects().length > 0;
    });
  }
  function focus(el) { if (el) { el.focus(); lastFocus = el; } }
  function initial() { focus(focusables()[0]); }
  function restoreFocus() {
    var el = lastFocus;
    if (!el || !document.contains(el) || el.disabled || !el.getClientRects().length) {
      var li = lastRow >= 0 ? rowEl(lastRow) : null;
      el = li ? li.querySelector('button') : null;
    }
    if (el) focus(el); else initial();
  }
  function nearest(cur, key) {
    var r = cur.getBoundingClientRect(), best = null, bestScore = Infinity;
    var cx = r.left + r.width / 2, cy = r.top + r.height / 2;
    focusables().forEach(function (el) {
      if (el === cur) return;
      var b = el.getBoundingClientRect(), main, cross, off;
      if (key === 'ArrowDown' || key === 'ArrowUp') {
        main = key === 'ArrowDown' ? b.top - r.bottom : r.top - b.bottom;
        cross = Math.max(0, b.left - r.right, r.left - b.right);
        off = Math.min(Math.abs(b.left - r.left), Math.abs(b.left + b.width / 2 - cx));
      } else {
        main = key === 'ArrowRight' ? b.left - r.right : r.left - b.right;
        cross = Math.max(0, b.top - r.bottom, r.top - b.bottom);
        off = Math.abs(b.top + b.height / 2 - cy);
      }
      if (main < -4) return;
      var score = Math.max(0, main) + cross * 3 + off * 0.1;
      if (score < bestScore) { bestScore = score; best = el; }
    });
    return best;
  }
  function togglePanel(id) {
    if (openPanel === id) { closePanel(true); return; }
    closePanel(false);
    openPanel = id;
    $(id).hidden = false;
    document.querySelector('[data-panel="' + id + '"]').setAttribute('aria-expanded', 'true');
    focus(focusables($(id))[0]);
  }
  function closePanel(refocus) {
    if (!openPanel) return false;
    var btn = document.querySelector('[data-panel="' + openPanel + '"]');
    $(openPanel).hidden = true;
    btn.setAttribute('aria-expanded', 'false');
    openPanel = null;
    if (refocus) focus(btn);
    return true;
  }
  function back() { return closePanel(true); }

  document.addEventListener('focusin', function (e) {
    lastFocus = e.target;
    var li = e.target.closest && e.target.closest('#entries li');
    if (li) lastRow = +li.dataset.index;
  });
  document.addEventListener('keydown', function (e) {
    var k = e.key, t = e.target;
    if (k === 'Escape' && !window.SytelorTV) { if (back()) e.preventDefault(); return; }
    if (k === 'MediaPlayPause') { control({ type: 'toggle' }); return; }
    if (k === 'Enter') {
      if (t.type === 'checkbox') { e.preventDefault(); t.click(); }
      else if (t.id === 'm3uUrl') loadLink();
      else if (t.id === 'ytQuery') ytSearch();
      else if (t.id === 'accountId' || t.id === 'accountToken') saveAccount();
      else if (t.id === 'profileName') addProfile();
      return;
    }
    if (!/^Arrow(Up|Down|Left|Right)$/.test(k) || e.altKey || e.ctrlKey || e.metaKey) return;
    if (!t || t === document.body || !t.getClientRects().length) { e.preventDefault(); initial(); return; }
    if ((k === 'ArrowLeft' || k === 'ArrowRight') && typeof t.selectionStart === 'number' && t.type !== 'checkbox') {
      try {
        if (k === 'ArrowLeft' ? t.selectionEnd > 0 : t.selectionStart < t.value.length) return;
      } catch (err) { /* no caret */ }
    }
    var next = nearest(t, k);
    if (next) { e.preventDefault(); focus(next); }
  });

  // ---- Account ----
  function saveAccount() {
    var id = $('accountId').value.trim(), tok = $('accountToken').value.trim();
    if (!id && !tok) {
      accountId = token = '';
      drop('sytelor.accountId');
      drop('sytelor.accountToken');
      showProfiles();
      setStatus('accountStatus', 'Anmeldedaten entfernt.');
      return;
    }
    if (!id) { setStatus('accountStatus', 'Bitte die Konto-ID eingeben.', true); return; }
    if (!TOKEN.test(tok)) {
      setStatus('accountStatus', 'Der Zugangscode beginnt mit „HV2-“, danach genau 43 Zeichen (A–Z, a–z, 0–9, _ oder -).', true);
      return;
    }
    var changed = id !== accountId;
    accountId = id;
    token = tok;
    var ok = save('sytelor.accountId', id) && save('sytelor.accountToken', tok);
    if (changed) showProfiles(); else syncPending();
    configureBilling();
    setStatus('accountStatus', ok ? 'Gespeichert.' : 'Konnte nicht dauerhaft gespeichert werden.', !ok);
  }
  // Progress is kept per account, or per profile as "<accountId>|<profile id>".
  function progressScope() { return accountId && profiles.chosen ? accountId + '|' + profiles.chosen : accountId; }
  function profilesKey() { return 'sytelor.profiles.' + accountId; }
  function showScope() {
    progress = accountId ? load(progressKey(progressScope()), {}) || {} : {};
    updateProgressLabels();
    syncPending();
  }
  // The account's stored profiles in the choice, then the chosen one's progress.
  function showProfiles() {
    var p = accountId ? load(profilesKey(), null) : null;
    profiles = p && Array.isArray(p.list) ? p : { list: [], chosen: '' };
    var select = $('profile');
    select.textContent = '';
    select.appendChild(new Option('Ganzes Konto', ''));
    profiles.list.forEach(function (e) { select.appendChild(new Option(e.name, e.id)); });
    select.value = profiles.chosen;
    showScope();
  }
  function addProfile() {
    var name = $('profileName').value.trim();
    if (!accountId) { setStatus('accountStatus', 'Bitte zuerst Konto-ID und Zugangscode speichern.', true); return; }
    if (!name) { setStatus('accountStatus', 'Bitte einen Namen für das Profil eingeben.', true); return; }
    var profile = { id: crypto.randomUUID(), name: name };
    profiles.list.push(profile);
    profiles.chosen = profile.id;
    save(profilesKey(), profiles);
    $('profileName').value = '';
    showProfiles();
    setStatus('accountStatus', 'Profil „' + name + '“ angelegt und gewählt.');
  }
  function configureBilling() {
    if (accountId && call('supportsPlayBilling') === true) call('configurePlayBilling', JSON.stringify({ accountId: accountId }));
  }
  function showBilling(s) {
    if (!s || typeof s !== 'object') return;
    setStatus('billingStatus', s.message || (s.premium ? 'Premium ist aktiv.' : s.pending ? 'Der Kauf wird noch bearbeitet.'
      : s.available === false ? 'Google Play ist gerade nicht verfügbar.' : ''));
  }

  // ---- YouTube ----
  function ytOpen() {
    var v = $('ytVideo').value.trim(), l = $('ytList').value.trim(), start = 0, m;
    if (/^https?:\/\//i.test(v)) {
      try {
        var u = new URL(v);
        if (!l) l = u.searchParams.get('list') || '';
        // A link's start time: t=42, t=42s or t=1m5s (also with hours).
        if ((m = (u.searchParams.get('t') || '').match(/^(?:(\d+)h)?(?:(\d+)m)?(?:(\d+)s?)?$/))) {
          start = Math.min(604800, (+m[1] || 0) * 3600 + (+m[2] || 0) * 60 + (+m[3] || 0));
        }
        v = u.searchParams.get('v') || (/(^|\.)youtu\.be$/.test(u.hostname) ? u.pathname.slice(1)
          : (m = u.pathname.match(/\/(?:embed|shorts|live)\/([\w-]{11})/)) ? m[1] : '');
      } catch (err) { v = ''; }
    }
    if ((v && !/^[\w-]{11}$/.test(v)) || (l && !/^[\w-]{12,100}$/.test(l)) || (!v && !l)) {
      setStatus('ytStatus', 'Bitte eine gültige Video-ID (11 Zeichen) oder Playlist-ID eingeben.', true);
      return;
    }
    var ok = call('openYouTube', JSON.stringify({ videoId: v, playlistId: l, start: start, index: 0 }));
    setStatus('ytStatus', ok === true ? 'YouTube wird geöffnet …' : ok === false
      ? 'YouTube konnte nicht geöffnet werden.' : 'YouTube ist nur in der Sytelor-App verfügbar.', ok !== true);
  }
  function ytSearch() {
    var q = $('ytQuery').value.trim();
    if (!q || q.length > 120) { setStatus('ytStatus', 'Bitte einen Suchbegriff (bis 120 Zeichen) eingeben.', true); return; }
    setStatus('ytStatus', 'Suche wird auf YouTube geöffnet …');
    call('browseYouTube', q);
  }

  // ---- Native events ----
  function on(name, fn) {
    window.addEventListener(name, function (ev) { try { fn(ev.detail || {}); } catch (e) { /* keep page alive */ } });
  }
  on('sytelor-live-step', function (d) {
    var at = indexOf(d.ref), n = entries.length, step = d.direction < 0 ? -1 : 1, next = null;
    for (var k = 1; at >= 0 && k < n && !next; k++) {
      var e = entries[((at + step * k) % n + n) % n];
      if (e.kind === 'live' && e.ref !== d.ref) next = e;
    }
    if (next) call('changeLiveChannel', JSON.stringify({ requestId: d.requestId, currentRef: d.ref, item: item(next) }));
    else call('cancelLiveChannel', +d.requestId || 0);
  });
  function changedTo(d) {
    if (!d.ref) return;
    selectedRef = playingRef = d.ref;
    markRows();
  }
  on('sytelor-live-changed', changedTo);
  on('sytelor-autopilot-changed', changedTo);
  on('sytelor-native-error', function (d) {
    if (d.blocked) return;
    var cur = entries[indexOf(d.ref)];
    if (!cur) return;
    autopilotTried[d.ref] = true;
    var name = cur.name.trim().toLowerCase();
    for (var i = 0; i < entries.length; i++) {
      var e = entries[i];
      if (e.kind === 'live' && e.ref !== d.ref && !autopilotTried[e.ref] && e.name.trim().toLowerCase() === name) {
        autopilotTried[e.ref] = true;
        call('autopilotSwitch', JSON.stringify({ currentRef: d.ref, item: item(e) }));
        return;
      }
    }
  });
  on('sytelor-native-progress', function (d) {
    if (d.entry) storeProgress(d.scope || d.owner || accountId, [d.entry]);
  });
  on('sytelor-playback-state', function (d) {
    var parts = [d.title || 'Wiedergabe'];
    if (d.duration > 0) parts.push(fmt(d.position) + ' / ' + fmt(d.duration));
    else if (d.kind === 'live') parts.push('Live');
    parts.push(d.ready === false ? 'lädt …' : d.paused ? 'pausiert' : 'läuft');
    setStatus('playbackStatus', parts.join(' · '));
  });
  on('sytelor-preview-status', function (d) { setStatus('playbackStatus', d.message, !!d.error); });
  on('sytelor-update-state', function (d) { setStatus('updateStatus', d.message, d.state === 'error'); });
  on('sytelor-play-billing', showBilling);
  on('sytelor-voice-result', function (d) {
    var text = (d.text || '').trim();
    if (!text) { setStatus('ytStatus', 'Es wurde nichts erkannt. Bitte erneut versuchen.', true); return; }
    if (openPanel !== 'youtubePanel') togglePanel('youtubePanel');
    $('ytQuery').value = text;
    setStatus('ytStatus', 'Erkannt: „' + text + '“ – mit „Suchen“ starten.');
    focus($('ytSearch'));
  });
  function playbackClosed() {
    previewActive = false;
    playingRef = null;
    markRows();
    setStatus('playbackStatus', 'Keine Wiedergabe.');
    restoreFocus();
  }
  on('sytelor-native-closed', playbackClosed);
  // Opening YouTube closes the native player without sytelor-native-closed.
  on('sytelor-youtube-closed', playbackClosed);
  on('sytelor-youtube-home-closed', playbackClosed);
  window.addEventListener('resize', function () {
    var r = previewActive ? previewRect() : null;
    if (r) call('setPreviewRect', JSON.stringify(r));
  });

  // ---- Globals used by the native side ----
  window.TVNavigation = { initial: initial, restoreFocus: restoreFocus, back: back };
  window.HVCatalogPreview = {
    fullscreen: fullscreen,
    // null when the preview is switched off or ref is not listed: the native side then closes the player.
    returnToList: function (ref) {
      var i = indexOf(ref);
      previewActive = false;
      if (i < 0 || !$('previewOn').checked) return null;
      ensureShown(i);
      selectedRef = playingRef = ref;
      markRows();
      var li = rowEl(i);
      if (li) { focus(li.querySelector('button')); li.scrollIntoView({ block: 'nearest' }); }
      var r = previewRect();
      previewActive = !!r;
      return r;
    }
  };
  if (mobile) window.HVMobile = { back: back };

  // ---- Wiring ----
  document.body.classList.add(mobile ? 'mobile' : 'tv');
  [].forEach.call(document.querySelectorAll('[data-panel]'), function (b) {
    b.setAttribute('aria-expanded', 'false');
    b.addEventListener('click', function () { togglePanel(b.dataset.panel); });
  });
  $('accountId').value = accountId;
  $('accountToken').value = token;
  $('saveAccount').onclick = saveAccount;
  $('addProfile').onclick = addProfile;
  $('profile').onchange = function () {
    profiles.chosen = this.value;
    save(profilesKey(), profiles);
    showScope();
  };
  $('m3uUrl').value = load('sytelor.playlistUrl', '') || '';
  $('loadUrl').onclick = loadLink;
  $('fileBtn').onclick = function () { $('m3uFile').click(); };
  $('m3uFile').onchange = function () {
    var file = this.files && this.files[0], input = this;
    if (!file) return;
    var reader = new FileReader();
    reader.onload = function () { acceptPlaylist(reader.result, ''); input.value = ''; };
    reader.onerror = function () { setStatus('catalogStatus', 'Die Datei konnte nicht gelesen werden.', true); input.value = ''; };
    reader.readAsText(file);
  };
  $('clearList').onclick = function () {
    if (!entries.length) { setStatus('catalogStatus', 'Es ist keine Playlist geladen.'); return; }
    if (!confirm('Playlist wirklich entfernen?')) return;
    entries = [];
    picks = {};
    drop('sytelor.playlist');
    drop('sytelor.playlistUrl');
    $('m3uUrl').value = '';
    closePreview();
    render();
    setStatus('catalogStatus', 'Playlist entfernt.');
  };
  var filterTimer = 0;
  $('filter').oninput = function () {
    clearTimeout(filterTimer);
    filterTimer = setTimeout(function () { filterText = $('filter').value.trim(); limit = PAGE; render(); }, 200);
  };
  $('moreBtn').onclick = function () {
    var before = $('entries').children.length;
    limit += PAGE;
    render();
    var li = $('entries').children[before];
    focus(li ? li.querySelector('button') : null);
  };
  $('entries').addEventListener('click', function (e) {
    var li = e.target.closest('li');
    if (li && e.target.classList.contains('play')) play(+li.dataset.index);
  });
  $('entries').addEventListener('change', function (e) {
    var li = e.target.closest('li'), i = li ? +li.dataset.index : -1;
    if (i < 0 || !e.target.classList.contains('pick')) return;
    if (e.target.checked && pickedIndexes().length >= multiviewLimit()) {
      e.target.checked = false;
      $('multiviewHint').textContent = 'Höchstens ' + multiviewLimit() + ' Sender gleichzeitig.';
      return;
    }
    if (e.target.checked) picks[i] = true; else delete picks[i];
    updateMultiview();
  });
  $('multiviewBtn').onclick = multiview;
  $('demoBtn').onclick = demo;

  $('audioLang').value = prefs.audioLanguage;
  $('subLang').value = prefs.subtitleLanguage;
  $('audioLang').onchange = $('subLang').onchange = function () {
    prefs = { audioLanguage: $('audioLang').value, subtitleLanguage: $('subLang').value };
    save('sytelor.prefs', prefs);
    control({ type: 'preferences', preferences: prefs });
  };
  $('previewOn').checked = load('sytelor.previewOn', true) !== false;
  $('previewOn').onchange = function () {
    save('sytelor.previewOn', this.checked);
    if (!this.checked) closePreview();
  };
  [].forEach.call(document.querySelectorAll('[data-cmd]'), function (b) {
    b.addEventListener('click', function () {
      var c = b.dataset.cmd;
      if (c === 'full') fullscreen();
      else if (c === 'back' || c === 'fwd') control({ type: 'seek', delta: c === 'back' ? -10 : 10 });
      else control({ type: c });
    });
  });

  $('ytOpen').onclick = ytOpen;
  $('ytSearch').onclick = ytSearch;
  $('ytHome').hidden = call('getYouTubeHomeMode') === 'unavailable';
  $('ytHome').onclick = function () {
    var ok = call('openYouTubeHome');
    if (ok !== true) setStatus('ytStatus', 'Die YouTube-Startseite ist nicht verfügbar.', true);
  };
  $('voiceBtn').hidden = call('supportsVoiceInput') !== true;
  $('voiceBtn').onclick = function () {
    if (call('startVoiceInput') === true) setStatus('ytStatus', 'Bitte sprechen …');
  };

  $('appVersion').textContent = call('getAppVersion') || '–';
  var store = call('isStoreBuild') === true;
  $('updateRow').hidden = mobile || store;
  $('updateBtn').onclick = function () { setStatus('updateStatus', 'Suche nach Updates …'); call('checkForUpdates'); };
  if (call('supportsPlayBilling') === true) {
    $('billingRow').hidden = false;
    $('buyBtn').onclick = function () { call('buyPlayPremium'); };
    $('restoreBtn').onclick = function () { call('restorePlayPurchases'); };
    $('manageBtn').onclick = function () { call('managePlaySubscription'); };
    showBilling(parseJSON(call('getPlayBillingStatus') || '{}', {}));
    configureBilling();
  } else if (!store) {
    $('payRow').hidden = false;
    $('payBtn').onclick = function () { call('openPayment', 'https://checkout.stripe.com/'); };
  }
  if (mobile) {
    $('adminBtn').hidden = false;
    $('adminBtn').onclick = function () {
      var m = window.SytelorMobile;
      try { if (m && typeof m.openAdmin === 'function') m.openAdmin(); } catch (e) { /* ignore */ }
    };
  }

  render();
  showProfiles();
  if (entries.length) setStatus('catalogStatus', entries.length + ' Einträge aus der gespeicherten Playlist.');
  if (!accountId || !token) setStatus('accountStatus', 'Bitte Konto-ID und Zugangscode eingeben.');
  if (tv) {
    call('playIntroSound');
    if (!document.activeElement || document.activeElement === document.body) initial();
  }
})();
