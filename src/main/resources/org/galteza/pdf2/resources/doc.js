// The scope of one document's scripts. The host binds "app" (made by __createApp) and
// "__pdf" (the PDF) before it runs this, and "event" before each script; __destroy runs
// when the document closes.

var console = app.console;

// The document's properties, which read and set as JSMustangParser's accessors of the same
// names do. pageNum, zoom, dirty, mouseX and mouseY need the viewer: its JSManager is the core
// methods (app.__core) when the viewer runs the scripts.
(function(scope) {
    function property(name, get, set) {
        Object.defineProperty(scope, name, { get: get, set: set, enumerable: true });
    }
    function info(key, readOnly) {
        property(key.toLowerCase(), function() { return __pdf.getInfo().get(key); },
            readOnly ? undefined : function(v) { __pdf.setInfo(key, v); });
    }
    function panel() {
        return viewer().getDocumentPanel(__pdf);
    }
    function viewer() {
        if (app.__core instanceof Java.type("org.galteza.pdf2.viewer2.JSManager"))
            return app.__core;
        throw new (Java.type("java.lang.IllegalStateException"))("Requires Swing Viewer");
    }
    function parse(v) {
        return Java.type("java.lang.Float").parseFloat(String(v));
    }
    property("numPages", function() { return __pdf.getNumberOfPages(); });
    property("numFields", function() { return __pdf.getForm().getElements().size(); });
    info("Author");
    info("Creator");
    info("Keywords");
    info("Producer", true);
    info("Subject");
    info("Title");
    property("layout", function() { var o = __pdf.getOption("pagelayout"); return o == null ? "" : o; },
        function(v) { __pdf.setOption("pagelayout", v); });
    property("pageNum", function() { return panel().getPageNumber(); },
        function(v) { var n = parse(v); panel().setPageNumber(n < 0 ? Math.ceil(n) : Math.floor(n)); });
    property("zoom", function() { return panel().getZoom() * 100; },
        function(v) { panel().setZoom(parse(v) / 100); });
    property("dirty", function() { return panel().isDirty(); }, function(v) { panel().setDirty(!!v); });
    property("mouseX", function() { return viewer().getLastMousePosition(__pdf).getX(); });
    property("mouseY", function() { return viewer().getLastMousePosition(__pdf).getY(); });
})(this);

function AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
    app.__core.AFNumber_Format(event.__event, nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend);
}

function AFPercent_Format(nDec, sepStyle) {
    app.__core.AFPercent_Format(event.__event, nDec, sepStyle);
}

function AFSpecial_Format(psf) {
    app.__core.AFSpecial_Format(event.__event, psf);
}

function AFDate_FormatEx(cFormat) {
    app.__core.AFDate_FormatEx(event.__event, cFormat);
}

function AFDate_Format(n) {
    AFDate_FormatEx(["m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
        "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM"][n]);
}

function AFTime_Format(n) {
    AFDate_FormatEx(["HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt"][n]);
}

function __destroy() {
}
