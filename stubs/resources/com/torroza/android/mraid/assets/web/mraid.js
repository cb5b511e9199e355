/*
 * Stand-in for the Torroza ad SDK's bundled mraid.js, which is missing from the bundled SDK part.
 * Own code written from its caller, com.torroza.android.mraid.MraidView: the functions MraidView
 * calls (set*, fire*) and the window.mraidbridge methods it offers, joined into the MRAID 2 API
 * a creative uses. MraidView inlines this file into the page, or runs it as a javascript: URL,
 * so it holds no percent sign, hash sign or closing script tag.
 */
(function () {
    var bridge = function () {
        return window.mraidbridge;
    };

    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var supported = {};
    var listeners = {};
    var screenSize = { width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
    var resizeProperties = { width: 0, height: 0, customClosePosition: 'top-right', offsetX: 0, offsetY: 0, allowOffscreen: true };

    var copy = function (object) {
        var result = {};
        for (var key in object) {
            if (object.hasOwnProperty(key)) {
                result[key] = object[key];
            }
        }
        return result;
    };

    var merge = function (target, source) {
        for (var key in target) {
            if (source && source.hasOwnProperty(key)) {
                target[key] = source[key];
            }
        }
    };

    var fire = function (event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(window, args);
        }
    };

    var mraid = window.mraid = {};

    mraid.SUPPORTED_FEATURES = {
        SMS: 'sms',
        TEL: 'tel',
        CALENDAR: 'calendar',
        STOREPICTURE: 'storePicture',
        INLINEVIDEO: 'inlineVideo'
    };

    mraid.EVENTS = {
        READY: 'ready',
        ERROR: 'error',
        STATECHANGE: 'stateChange',
        VIEWABLECHANGE: 'viewableChange',
        SIZECHANGE: 'sizeChange'
    };

    /* The creative's side. */

    mraid.getVersion = function () {
        return '2.0';
    };

    mraid.addEventListener = function (event, listener) {
        (listeners[event] = listeners[event] || []).push(listener);
    };

    /* Without a listener, every listener of the event is removed. */
    mraid.removeEventListener = function (event, listener) {
        if (!listener) {
            delete listeners[event];
            return;
        }
        var list = listeners[event] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (list[i] === listener) {
                list.splice(i, 1);
            }
        }
    };

    mraid.getState = function () {
        return state;
    };

    mraid.getPlacementType = function () {
        return placementType;
    };

    mraid.isViewable = function () {
        return viewable;
    };

    mraid.supports = function (feature) {
        return supported[feature] === true;
    };

    mraid.getScreenSize = function () {
        return copy(screenSize);
    };

    mraid.getMaxSize = function () {
        return copy(maxSize);
    };

    mraid.getCurrentPosition = function () {
        return copy(currentPosition);
    };

    mraid.getDefaultPosition = function () {
        return copy(defaultPosition);
    };

    mraid.getExpandProperties = function () {
        return copy(expandProperties);
    };

    mraid.setExpandProperties = function (properties) {
        merge(expandProperties, properties);
        bridge().setExpandProperties(expandProperties.width, expandProperties.height,
            !!expandProperties.useCustomClose, !!expandProperties.isModal);
    };

    mraid.useCustomClose = function (isCustomClose) {
        expandProperties.useCustomClose = !!isCustomClose;
        bridge().useCustomClose(!!isCustomClose);
    };

    mraid.getOrientationProperties = function () {
        return copy(orientationProperties);
    };

    mraid.setOrientationProperties = function (properties) {
        merge(orientationProperties, properties);
        bridge().setOrientationProperties(!!orientationProperties.allowOrientationChange,
            String(orientationProperties.forceOrientation));
    };

    mraid.getResizeProperties = function () {
        return copy(resizeProperties);
    };

    mraid.setResizeProperties = function (properties) {
        merge(resizeProperties, properties);
        bridge().setResizeProperties(resizeProperties.width, resizeProperties.height,
            String(resizeProperties.customClosePosition), resizeProperties.offsetX,
            resizeProperties.offsetY, !!resizeProperties.allowOffscreen);
    };

    /* Without a URL the ad itself expands; with one, that page is shown expanded. */
    mraid.expand = function (url) {
        bridge().expand(url ? String(url) : null, !!expandProperties.useCustomClose,
            !!orientationProperties.allowOrientationChange, String(orientationProperties.forceOrientation));
    };

    mraid.resize = function () {
        bridge().resize();
    };

    mraid.close = function () {
        bridge().close();
    };

    mraid.open = function (url) {
        bridge().open(String(url));
    };

    mraid.playVideo = function (url) {
        bridge().playVideo(String(url));
    };

    mraid.storePicture = function (url) {
        bridge().storePicture(String(url));
    };

    /* The event's keys: description, location, summary, start, end (yyyy-MM-ddTHH:mm:ss+hhmm). */
    mraid.createCalendarEvent = function (event) {
        bridge().createCalendarEvent(JSON.stringify(event));
    };

    /* The native side: MraidView calls these. Sizes are dips. */

    mraid.setPlacementType = function (type) {
        placementType = type;
    };

    mraid.setSupports = function (feature, isSupported) {
        supported[feature] = isSupported;
    };

    mraid.setScreenSize = function (width, height) {
        screenSize = { width: width, height: height };
    };

    mraid.setMaxSize = function (width, height) {
        maxSize = { width: width, height: height };
    };

    mraid.setExpandSize = function (width, height) {
        expandProperties.width = width;
        expandProperties.height = height;
    };

    mraid.setCurrentPosition = function (x, y, width, height) {
        currentPosition = { x: x, y: y, width: width, height: height };
    };

    mraid.setDefaultPosition = function (x, y, width, height) {
        defaultPosition = { x: x, y: y, width: width, height: height };
    };

    mraid.setState = function (newState) {
        state = newState;
    };

    mraid.fireReadyEvent = function () {
        fire('ready', []);
    };

    mraid.fireStateChangeEvent = function (newState) {
        fire('stateChange', [newState]);
    };

    mraid.fireViewableChangeEvent = function (isViewable) {
        viewable = isViewable;
        fire('viewableChange', [isViewable]);
    };

    mraid.fireSizeChangeEvent = function (width, height) {
        fire('sizeChange', [parseInt(width, 10), parseInt(height, 10)]);
    };

    /* A creative's error listener gets (message, action). */
    mraid.fireErrorEvent = function (action, message) {
        fire('error', [message, action]);
    };
}());
