/*
 * Do-it settings view shared by doits.html and tasks.html (a task screen opened with a type and
 * no task). Native pushes edo.loadDodef(dodef, preference) and edo.refreshDodefInfo(dodef);
 * dodef = {id, name, description, enabled, connections: [[permission, state]], dependencies},
 * preference = {doType, enabled, doSettings}.
 */
(function (edo) {
  'use strict';
  var box = null;
  var dodef = {};
  var settings = {};

  function permissionRow(conn) {
    var perm = conn[0];
    var state = conn[1];
    var row = edo.el('div', 'row');
    row.appendChild(edo.el('span', null, String(perm).split('|')[0] + (state === 1 ? ': connected' : ': not connected')));
    if (state !== 1) {
      row.appendChild(edo.button('Connect', function () {
        edo.call('JSRequestPermissions', perm, edo.once(function (allowed) {
          if (allowed) {
            conn[1] = 1;
            render();
          }
        }));
      }));
    }
    return row;
  }

  function settingInput(key) {
    var value = settings[key];
    var label = edo.el('label', null, key + ' ');
    var input = edo.el('input');
    if (typeof value === 'boolean') {
      input.type = 'checkbox';
      input.checked = value;
      input.addEventListener('change', function () {
        settings[key] = input.checked;
      });
      label.insertBefore(input, label.firstChild);
    } else {
      input.type = typeof value === 'number' ? 'number' : 'text';
      input.value = value;
      input.addEventListener('change', function () {
        settings[key] = typeof value === 'number' ? Number(input.value) : input.value;
      });
      label.appendChild(input);
    }
    return label;
  }

  function render() {
    box.textContent = '';
    box.appendChild(edo.el('h2', null, dodef.name || ''));
    if (dodef.description) box.appendChild(edo.el('p', null, dodef.description));

    var toggle = edo.el('input');
    toggle.type = 'checkbox';
    toggle.checked = !!dodef.enabled;
    toggle.addEventListener('change', function () {
      dodef.enabled = toggle.checked;
      edo.call('JSToggleItem', String(toggle.checked));
    });
    var label = edo.el('label', null, ' Enabled');
    label.insertBefore(toggle, label.firstChild);
    box.appendChild(label);

    (dodef.connections || []).forEach(function (conn) {
      box.appendChild(permissionRow(conn));
    });

    Object.keys(settings).forEach(function (key) {
      var v = settings[key];
      if (typeof v === 'string' || typeof v === 'number' || typeof v === 'boolean') {
        box.appendChild(settingInput(key));
      }
    });

    var row = edo.el('div', 'row');
    row.appendChild(edo.button('Save', function () {
      edo.call('JSSavePref', String(!!dodef.enabled), settings);
      edo.call('JSPrefBack');
    }, 'main'));
    row.appendChild(edo.button('Back', function () {
      edo.call('JSPrefBack');
    }));
    box.appendChild(row);
  }

  edo.dodef = {
    // shows the view in element el; call from the page's edo.loadDodef
    show: function (el, dodefJson, prefJson) {
      box = el;
      dodef = edo.parse(dodefJson, {});
      var pref = edo.parse(prefJson, {});
      settings = pref.doSettings || {};
      edo.call('JSUpdateTitle', {title: dodef.name || ''});
      render();
    },
    refresh: function (dodefJson) {
      dodef = edo.parse(dodefJson, dodef);
      if (box) render();
    }
  };
})(window.edo);
