// The page's side of the Native bridge that MainActivity adds, and of the window calls it makes.
(function () {
  'use strict';
  var $ = function (id) { return document.getElementById(id); };
  var session = function () { return $('session').value.trim(); };

  window.welrafenUpdate = function (state) {
    var text = {
      hidden: 'Установлена последняя версия', offer: 'Доступна версия ' + state.version,
      download: 'Загрузка', verify: 'Проверка', ready: 'Готово к установке',
      installing: 'Установка', error: 'Ошибка: ' + state.error
    }[state.phase] || state.phase;
    if (state.size) text += ' (' + state.size + ' МБ)';
    if (state.notice) text += ' — ' + state.notice;
    $('update-state').textContent = text;
    $('update-notes').textContent = (state.notesRu || []).join('; ');
    $('update-progress').hidden = !state.total;
    $('update-progress').max = state.total || 1;
    $('update-progress').value = state.done || 0;
    $('update-download').hidden = !(state.phase === 'offer' || state.phase === 'error');
    $('update-install').hidden = state.phase !== 'ready';
    $('update-check').disabled = state.updateCheckRunning;
  };

  window.nativeStatus = function (event, value) {
    $('status').textContent = event + ': ' + value;
  };

  $('app-version').textContent = Native.appVersion();
  $('game-version').textContent = Native.gameVersion();
  $('update-check').onclick = function () { Native.updateCheck(); };
  $('update-download').onclick = function () { Native.updateDownload(); };
  $('update-install').onclick = function () { Native.updateInstall(); };
  $('play').onclick = function () { Native.play(session(), $('language').value); };
  $('game-check').onclick = function () { Native.checkGameVersion(); };
  $('receipt').onclick = function () { Native.receipt($('receipt-id').value.trim(), session()); };
  $('wallet-receipt').onclick = function () {
    Native.walletReceipt($('wallet-token').value.trim(), session());
  };
  $('copy-card').onclick = function () {
    var copied = Native.copyCard($('card').value.replace(/\s/g, ''));
    $('card-result').textContent = copied ? 'Скопировано' : 'Не скопировано';
  };
  $('telegram').onclick = function () { Native.telegram($('telegram-link').value.trim()); };
  $('files').onchange = function () {
    $('file-names').textContent = Array.prototype.map.call(this.files, function (file) {
      return file.name;
    }).join(', ') || 'Ничего не выбрано';
  };
  Native.updateReady();
})();
