// The application scope of the JavaScript hosts (NashornScriptHost, GraalScriptHost,
// JSMustangParser). The host runs this once, then calls __createApp with the JSCoreMethods,
// and __createEvent with each JSEvent before a script of that event runs.

var console;

function __createApp(core) {
    console = {
        show: function() { core.consoleShow(); },
        println: function(line) { core.consolePrintln(String(line)); }
    };
    return { __core: core, console: console };
}

// Return the "event" object of a script: its properties read and write the JSEvent
function __createEvent(e, app) {
    var event = { __event: e };
    function property(name, get, set) {
        Object.defineProperty(event, name, { get: get, set: set, enumerable: true });
    }
    property("type", function() { return e.getType(); });
    property("name", function() { return e.getName(); });
    property("target", function() { return e.getTarget(); });
    property("targetName", function() { return e.getTargetName(); });
    property("source", function() { return e.getSource(); });
    property("commitKey", function() { return e.getCommitKey(); });
    property("willCommit", function() { return e.getWillCommit(); });
    property("changeEx", function() { return e.getChangeEx(); });
    property("fieldFull", function() { return e.getFieldFull(); });
    property("keyDown", function() { return e.getKeyDown(); });
    property("modifier", function() { return e.getModifier(); });
    property("shift", function() { return e.getShift(); });
    property("value", function() { return e.getValue(); },
        function(v) { e.setValue(v == null ? null : String(v)); });
    property("change", function() { return e.getChange(); },
        function(v) { e.setChange(v == null ? null : String(v)); });
    property("rc", function() { return e.getRc(); }, function(v) { e.setRc(!!v); });
    property("selStart", function() { return e.getSelStart(); }, function(v) { e.setSelStart(v); });
    property("selEnd", function() { return e.getSelEnd(); }, function(v) { e.setSelEnd(v); });
    return event;
}
