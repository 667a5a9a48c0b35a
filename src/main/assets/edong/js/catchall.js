/*
 * Catch-all purchase pages (contactCatchAll-3.6.html, salesforceCatchAll.html): the page's body
 * names the contacts (data-name) and its products' prefix (data-sku). Native pushes
 * EDO.catchall.updateData(selectedAccount, '["purchased account label", ...]').
 */
(function (edo, EDO) {
  'use strict';
  var name = document.body.getAttribute('data-name') || '', sku = document.body.getAttribute('data-sku') || '';
  document.title = 'Catch All ' + name + 'Contacts';
  document.body.insertAdjacentHTML('afterbegin',
    '<div class="box"><h1>' + document.title + '</h1>' +
    '<p>Catch up on the ' + name + 'contacts in your past email.</p><p id="account" class="note"></p>' +
    '<div class="row"><button type="button" data-call="JSShowEmailsPicker">Choose email account</button></div>' +
    '<div class="row"><button type="button" class="main" data-call="JSPurchase" data-args="' + sku + 'flashback_01">Past year</button>' +
    '<button type="button" class="main" data-call="JSPurchase" data-args="' + sku + 'flashback_05">Past 5 years</button></div></div>' +
    '<div id="purchasedBox" class="box hidden"><h2>Purchased</h2><ul id="purchased"></ul></div>' +
    '<div class="row"><button type="button" data-call="JSFaq">FAQ</button></div>');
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
