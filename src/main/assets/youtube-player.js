(function () {
  'use strict';
  var ORIGIN = 'https://www.youtube-nocookie.com';
  var q = new URLSearchParams(location.search);
  function pick(value, pattern) { return value && pattern.test(value) ? value : ''; }
  function num(value, max) { var n = parseInt(value, 10); return n >= 0 && n <= max ? n : 0; }
  var video = pick(q.get('video'), /^[A-Za-z0-9_-]{11}$/);
  var list = pick(q.get('list'), /^[A-Za-z0-9_-]{12,100}$/);
  var start = num(q.get('start'), 604800);
  var index = num(q.get('index'), 9999);
  var box = document.getElementById('player');
  if (!video && !list) {
    document.getElementById('message').textContent = 'Kein gültiges Video angegeben.';
    window.HVYouTubePlayer = { command: function () { return false; } };
    return;
  }
  var p = new URLSearchParams({ enablejsapi: '1', autoplay: '1', playsinline: '1', rel: '0', hl: 'de' });
  if (/^https:$/.test(location.protocol)) p.set('origin', location.origin);
  if (start) p.set('start', String(start));
  if (list) { p.set('list', list); if (index) p.set('index', String(index)); }
  var frame = document.createElement('iframe');
  frame.src = ORIGIN + '/embed/' + (video || 'videoseries') + '?' + p.toString();
  frame.title = 'YouTube-Video';
  frame.allow = 'autoplay; encrypted-media; picture-in-picture; fullscreen';
  frame.allowFullscreen = true;
  frame.referrerPolicy = 'strict-origin-when-cross-origin';
  box.textContent = '';
  box.appendChild(frame);

  // Play state and a clock-based time estimate; the player's own reports correct both.
  var playing = true, base = start, baseAt = Date.now();
  function now() { return base + (playing ? (Date.now() - baseAt) / 1000 : 0); }
  function rebase(t, play) { base = Math.max(0, t); baseAt = Date.now(); playing = play; }
  function post(func, args) {
    try { frame.contentWindow.postMessage(JSON.stringify({ event: 'command', func: func, args: args || [] }), ORIGIN); }
    catch (e) { /* frame gone */ }
  }
  frame.addEventListener('load', function () {
    try { frame.contentWindow.postMessage(JSON.stringify({ event: 'listening', id: 1, channel: 'widget' }), ORIGIN); }
    catch (e) { /* ignore */ }
  });
  window.addEventListener('message', function (e) {
    if (e.origin !== ORIGIN || e.source !== frame.contentWindow) return;
    var data;
    try { data = typeof e.data === 'string' ? JSON.parse(e.data) : e.data; } catch (err) { return; }
    var info = data && data.info;
    if (!info || typeof info !== 'object') return;
    var state = typeof info.playerState === 'number' ? info.playerState : null;
    var isPlaying = state === null ? playing : state === 1 || state === 3;
    if (typeof info.currentTime === 'number') rebase(info.currentTime, isPlaying);
    else if (state !== null) rebase(now(), isPlaying);
  });

  window.HVYouTubePlayer = {
    command: function (name, value) {
      switch (name) {
        case 'toggle': return this.command(playing ? 'pause' : 'play', 0);
        case 'play': post('playVideo'); rebase(now(), true); return true;
        case 'pause': rebase(now(), false); post('pauseVideo'); return true;
        case 'seek':
          var t = Math.max(0, now() + (Number(value) || 0));
          post('seekTo', [t, true]);
          rebase(t, playing);
          return true;
        case 'next': post('nextVideo'); rebase(0, true); return true;
        case 'previous': post('previousVideo'); rebase(0, true); return true;
        default: return false;
      }
    }
  };
})();
