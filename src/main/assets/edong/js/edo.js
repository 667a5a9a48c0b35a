/*
 * Bridge shared by the bundled pages.
 * Page -> native: edo.call(name, args...) -> GAJavaScript.performSelector(name, ...), at most 4
 * args, each sent as a String (objects as JSON). The host's JS interface (EdoJSInterface, or the
 * activity's own JS* methods) receives it.
 * Native -> page: the edo.* functions below, named as the native code calls them.
 */
(function (w) {
  'use strict';
  var edo = w.edo = w.edo || {};
  w.EDO = w.EDO || {};
  var handlers = {};
  var seq = 0;

  edo.user = {};
  edo.appPrefs = {};
  edo.device = {};
  edo.recentLocations = [];
  edo.location = null;

  function rest(args, from) {
    return Array.prototype.slice.call(args, from);
  }

  edo.parse = function (s, dflt) {
    if (s === null || s === undefined || s === '') return dflt;
    if (typeof s !== 'string') return s;
    try {
      return JSON.parse(s);
    } catch (e) {
      return dflt;
    }
  };

  edo.call = function (name) {
    var a = [name];
    rest(arguments, 1).forEach(function (v) {
      a.push(v === null || v === undefined ? '' : (typeof v === 'object' ? JSON.stringify(v) : String(v)));
    });
    var g = w.GAJavaScript;
    if (!g) {
      console.log('performSelector ' + JSON.stringify(a));
      return;
    }
    switch (a.length) {
      case 1: g.performSelector(a[0]); break;
      case 2: g.performSelector(a[0], a[1]); break;
      case 3: g.performSelector(a[0], a[1], a[2]); break;
      case 4: g.performSelector(a[0], a[1], a[2], a[3]); break;
      default: g.performSelector(a[0], a[1], a[2], a[3], a[4]); break;
    }
  };

  // events and callbacks share one table: a callback id is an event that fires once
  edo.on = function (name, fn) {
    (handlers[name] = handlers[name] || []).push(fn);
  };

  edo.emit = function (name) {
    var a = rest(arguments, 1);
    (handlers[name] || []).slice().forEach(function (fn) {
      fn.apply(null, a);
    });
  };

  edo.once = function (fn) {
    var id = 'cb' + (++seq);
    handlers[id] = [function () {
      delete handlers[id];
      fn.apply(null, arguments);
    }];
    return id;
  };

  // ---- called by native code ----
  edo.callback = function (id) {
    edo.emit.apply(null, arguments);
  };

  edo.loadUser = function (user, prefs) {
    edo.user = edo.parse(user, {});
    edo.appPrefs = edo.parse(prefs, {});
    edo.emit('user', edo.user);
  };

  edo.loadDeviceInfo = function (device) {
    edo.device = edo.parse(device, {});
    edo.emit('device', edo.device);
  };

  edo.loadDeviceAndUser = function (device, user, prefs) {
    edo.loadDeviceInfo(device);
    edo.loadUser(user, prefs);
  };

  edo.loadRecentLocations = function (json) {
    edo.recentLocations = edo.parse(json, []);
    edo.emit('recentLocations', edo.recentLocations);
  };

  edo.updateCurrentLocation = function (lat, lon) {
    // the native side formats with %f, which may use a decimal comma
    edo.location = {
      lat: parseFloat(String(lat).replace(',', '.')),
      lon: parseFloat(String(lon).replace(',', '.'))
    };
    edo.emit('location', edo.location);
  };

  ['onStart', 'onResume', 'onPause', 'onStop', 'uiClear'].forEach(function (name) {
    edo[name] = function () {
      edo.emit(name);
    };
  });

  edo.nativeEvent = function (name) {
    edo.emit(name);
  };

  function fill(elementId, text, dataId) {
    var el = document.getElementById(elementId);
    if (!el) return;
    if ('value' in el) el.value = text; else el.textContent = text;
    if (dataId !== undefined) el.setAttribute('data-id', dataId);
  }

  edo.didPickContact = function (pickerId, value, name) {
    fill(pickerId, value);
    edo.emit('didPickContact', pickerId, value, name);
  };

  edo.cancelPickContact = function (pickerId) {
    edo.emit('cancelPickContact', pickerId);
  };

  edo.selectedSFAccount = function (elementId, name, id) {
    fill(elementId, name, id);
    edo.emit('selectedSFAccount', elementId, name, id);
  };

  edo.cancelSelectSFAccount = function (elementId) {
    edo.emit('cancelSelectSFAccount', elementId);
  };

  edo.selectMenu = function (menuId, index, label) {
    edo.emit('selectMenu', menuId, parseInt(index, 10), label);
  };

  edo.cancelMenu = function (menuId) {
    edo.emit('cancelMenu', menuId);
  };

  // (cb, name, type) on a pick, (cb) alone when cancelled
  edo.selectedAccount = function (cb, name, type) {
    edo.emit(cb, name, type);
  };

  edo.actionPermissionCallback = function (cb, allowed) {
    edo.emit(cb, allowed === true || allowed === 'true');
  };

  // ---- page helpers ----
  edo.query = function () {
    var q = {};
    w.location.search.replace(/^\?/, '').split('&').forEach(function (pair) {
      if (!pair) return;
      var i = pair.indexOf('=');
      var k = i < 0 ? pair : pair.slice(0, i);
      var v = i < 0 ? '' : pair.slice(i + 1);
      try {
        q[decodeURIComponent(k)] = decodeURIComponent(v.replace(/\+/g, ' '));
      } catch (e) {
        q[k] = v;
      }
    });
    return q;
  };

  edo.el = function (tag, cls, text) {
    var el = document.createElement(tag);
    if (cls) el.className = cls;
    if (text !== undefined && text !== null) el.textContent = String(text);
    return el;
  };

  edo.button = function (label, onClick, cls) {
    var b = edo.el('button', cls, label);
    b.type = 'button';
    b.addEventListener('click', onClick);
    return b;
  };

  edo.date = function (seconds) {
    return seconds ? new Date(seconds * 1000).toLocaleString() : '';
  };

  // <button data-call="JSName" data-args="a,$key">: click calls JSName with the args; $key is
  // taken from vars (e.g. the page's query string)
  edo.bind = function (root, vars) {
    Array.prototype.forEach.call(root.querySelectorAll('[data-call]'), function (el) {
      el.addEventListener('click', function () {
        var spec = el.getAttribute('data-args');
        var args = spec ? spec.split(',').map(function (a) {
          return a.charAt(0) === '$' ? (vars || {})[a.slice(1)] : a;
        }) : [];
        edo.call.apply(null, [el.getAttribute('data-call')].concat(args));
      });
    });
  };

  w.addEventListener('error', function (e) {
    edo.call('JSSendAlarm', {message: e.message, file: e.filename, line: e.lineno, page: w.location.pathname});
  });
})(window);
