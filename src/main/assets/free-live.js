(function () {
  'use strict';
  var SRC = 'https://www.youtube-nocookie.com/embed/live_stream?channel=UCSrZ3UV4jOidv8ppoVuvW9Q';
  var button = document.getElementById('startLive');
  var mount = document.getElementById('playerMount');
  var status = document.getElementById('liveStatus');
  // Each click mounts a fresh player iframe, so a second click reloads the stream.
  button.addEventListener('click', function () {
    var frame = document.createElement('iframe');
    frame.src = SRC;
    frame.title = 'Euronews live';
    frame.allow = 'autoplay; encrypted-media; picture-in-picture; fullscreen';
    frame.allowFullscreen = true;
    frame.referrerPolicy = 'strict-origin-when-cross-origin';
    mount.textContent = '';
    mount.appendChild(frame);
    button.textContent = 'Player neu laden';
    status.textContent = 'Der Senderplayer wird geladen …';
    frame.addEventListener('load', function () { status.textContent = 'Senderplayer geladen. Zum Starten im Player auf Wiedergabe drücken.'; });
  });
})();
