// The page side of MRAID: window.mraid for the creative, served by the ad through the
// "mraidBridge" object, and window.mraidController, through which the ad fires events.
(function () {
    var listeners = {};

    function parse(json) {
        return json ? JSON.parse(json) : null;
    }

    window.mraid = {
        getVersion: function () {
            return "3.0";
        },
        getState: function () {
            return mraidBridge.getState();
        },
        isViewable: function () {
            return mraidBridge.isViewable() === "true";
        },
        open: function (url) {
            mraidBridge.open(url);
        },
        close: function () {
            mraidBridge.close();
        },
        playVideo: function (url) {
            mraidBridge.playVideo(url);
        },
        setOrientationProperties: function (properties) {
            mraidBridge.setOrientationProperties(JSON.stringify(properties));
        },
        getOrientationProperties: function () {
            return parse(mraidBridge.getOrientationProperties());
        },
        getScreenSize: function () {
            return parse(mraidBridge.getScreenSize());
        },
        getMaxSize: function () {
            return parse(mraidBridge.getMaxSize());
        },
        getCurrentPosition: function () {
            return parse(mraidBridge.getCurrentPosition());
        },
        getDefaultPosition: function () {
            return parse(mraidBridge.getDefaultPosition());
        },
        getExpandProperties: function () {
            return parse(mraidBridge.getExpandProperties());
        },
        getPlacementType: function () {
            return mraidBridge.getPlacementType();
        },
        getCurrentAppOrientation: function () {
            return parse(mraidBridge.getCurrentAppOrientation());
        },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        // Without a listener, every listener of the event is removed.
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (!listener || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        }
    };

    window.mraidController = {
        // Calls the event's listeners with the arguments, e.g. ("stateChange", ["default"]).
        triggerEvent: function (name, args) {
            var list = (listeners[name] || []).slice();
            for (var i = 0; i < list.length; i++) {
                list[i].apply(null, args);
            }
        }
    };
})();
