/*
 * Catch-all purchase pages (contactCatchAll-3.6.html, salesforceCatchAll.html). Native pushes
 * EDO.catchall.updateData(selectedAccount, '["purchased account label", ...]').
 */
(function (edo, EDO) {
  'use strict';
  EDO.catchall = {
    updateData: function (account, labels) {
      document.getElementById('account').textContent = account || 'No email account selected.';
      var ul = document.getElementById('purchased');
      ul.textContent = '';
      (edo.parse(labels, []) || []).forEach(function (label) {
        ul.appendChild(edo.el('li', null, label));
      });
      document.getElementById('purchasedBox').className = ul.firstChild ? 'box' : 'box hidden';
    }
  };
  edo.bind(document);
})(window.edo, window.EDO);
