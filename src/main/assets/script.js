// Fits the message to the web view: WEBVIEW_WIDTH (CSS pixels) is defined before this script runs.
(function () {
    var all = document.body.getElementsByTagName("*");
    for (var i = 0; i < all.length; i++) {
        if (all[i].offsetWidth > WEBVIEW_WIDTH) {
            var parts = all[i].querySelectorAll("table, td");
            for (var j = 0; j < parts.length; j++) {
                parts[j].classList.add("munged");
            }
            if (all[i].tagName == "TABLE" || all[i].tagName == "TD") {
                all[i].classList.add("munged");
            }
        }
    }
    var width = document.body.scrollWidth;
    if (width > WEBVIEW_WIDTH) {
        var meta = document.getElementById("meta-viewport");
        meta.setAttribute("content", meta.getAttribute("content").replace(/initial-scale=[\d.,]*/,
                "initial-scale=" + (WEBVIEW_WIDTH / width).toFixed(2)));
    }
})();
