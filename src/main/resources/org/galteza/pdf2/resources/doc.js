// The scope of one document's scripts. The host binds "app" (made by __createApp) and
// "__pdf" (the PDF) before it runs this, and "event" before each script; __destroy runs
// when the document closes.

var console = app.console;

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
