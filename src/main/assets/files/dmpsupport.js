/*
 * dmpsupport.js - the article page's side of the bridge to the app.
 * The app copies this file into each content folder (the article's base URL) and the article
 * templates load it. The app calls the functions below through evaluateJavascript; the page calls
 * back through the "JavaScriptInterface" object that DMPArticleFragment adds to the web view.
 *
 * Sections: every h2 and h3 with an id (or a name) in the article is a section (the h1 is the
 * topic's title); an h3 belongs to the h2 before it.
 */
(function () {
    "use strict";

    var bridge = function () {
        return window.JavaScriptInterface || null;
    };

    var LEVELS = { H2: 1, H3: 2 };
    var lastSection = null;
    var authorizedStatus = 0;

    function anchorOf(el) {
        return el.id || el.getAttribute("name") || "";
    }

    function headings() {
        var all = document.querySelectorAll("h2, h3");
        var result = [];
        for (var i = 0; i < all.length; i++) {
            if (anchorOf(all[i]) && all[i].offsetParent !== null) {
                result.push(all[i]);
            }
        }
        return result;
    }

    function findAnchor(name) {
        if (!name) {
            return null;
        }
        if (name.charAt(0) === "#") {
            name = name.substring(1);
        }
        return document.getElementById(name) || document.getElementsByName(name)[0] || null;
    }

    function topOf(el) {
        var top = 0;
        while (el) {
            top += el.offsetTop;
            el = el.offsetParent;
        }
        return top;
    }

    function visibleHeading() {
        var list = headings();
        var y = window.pageYOffset + 1;
        var current = null;
        for (var i = 0; i < list.length; i++) {
            if (topOf(list[i]) <= y) {
                current = list[i];
            } else {
                break;
            }
        }
        return current;
    }

    /** The sections of the article as JSON: [{anchor_name, title, hasItems, Items}]. */
    window.getSections = function () {
        var root = { level: 0, Items: [] };
        var stack = [root];
        var list = headings();
        for (var i = 0; i < list.length; i++) {
            var level = LEVELS[list[i].tagName];
            var section = { anchor_name: anchorOf(list[i]), title: list[i].textContent.trim(), level: level, Items: [] };
            while (stack[stack.length - 1].level >= level) {
                stack.pop();
            }
            stack[stack.length - 1].Items.push(section);
            stack.push(section);
        }
        var clean = function (items) {
            return items.map(function (s) {
                var out = { anchor_name: s.anchor_name, title: s.title };
                if (s.Items.length > 0) {
                    out.hasItems = "true";
                    out.Items = clean(s.Items);
                }
                return out;
            });
        };
        return JSON.stringify(clean(root.Items));
    };

    /** The anchor name of the section shown at the top of the page ("" before the first). */
    window.GetVisibleSectionID = function () {
        var h = visibleHeading();
        return h ? anchorOf(h) : "";
    };

    /** Scrolls to the anchor ("#name" or "name"), then by the offsets given. */
    window.scrollToDiv = function (anchor, offsetX, offsetY) {
        var el = findAnchor(anchor);
        if (!el) {
            return false;
        }
        window.scrollTo(offsetX || 0, topOf(el) + (offsetY || 0));
        return true;
    };

    window.setFontSize = function (size) {
        document.body.style.fontSize = parseInt(size, 10) + "px";
    };

    /** Points the image with this id at the file now in the cache; null when there is no such image. */
    window.changeImgSrc = function (id, src) {
        var img = document.getElementById(id);
        if (!img) {
            return null;
        }
        img.src = src;
        return true;
    };

    window.showAboutThisTopic = function () {
        return window.scrollToDiv("about_this_topic", 0, 0);
    };

    /**
     * Content marked "dmp-restricted" shows only to authorized readers; in a free preview a tap on
     * an element marked "dmp-request-authorization" asks the app to sign in.
     */
    window.set_authorized_status = function (status) {
        authorizedStatus = parseInt(status, 10) ? 1 : 0;
        var restricted = document.querySelectorAll(".dmp-restricted");
        for (var i = 0; i < restricted.length; i++) {
            restricted[i].style.display = authorizedStatus ? "" : "none";
        }
        var prompts = document.querySelectorAll(".dmp-request-authorization");
        for (var j = 0; j < prompts.length; j++) {
            prompts[j].style.display = authorizedStatus ? "none" : "";
        }
        if (bridge()) {
            bridge().sectionsDidChange();
        }
    };

    function reportSection() {
        var h = visibleHeading();
        if (h !== lastSection) {
            lastSection = h;
            if (h && bridge()) {
                bridge().sectionNavigated(h.textContent.trim());
            }
        }
    }

    window.initNavigation = function (freePreview) {
        var b = bridge();
        if (b) {
            if (headings().length > 0) {
                b.showIndexButton();
            } else {
                b.hideIndexButton();
            }
        }
        if (freePreview) {
            var status = document.body.getAttribute("data-authorized-status");
            window.set_authorized_status(status === "1" ? 1 : authorizedStatus);
        }
        window.removeEventListener("scroll", reportSection);
        window.addEventListener("scroll", reportSection);
        reportSection();
    };

    document.addEventListener("click", function (event) {
        var el = event.target;
        while (el && el !== document) {
            if (el.classList && el.classList.contains("dmp-request-authorization")) {
                event.preventDefault();
                if (bridge()) {
                    bridge().requestAuthorization();
                }
                return;
            }
            if (el.getAttribute && el.getAttribute("data-perc-db")) {
                event.preventDefault();
                if (bridge()) {
                    bridge().openPercLink(el.getAttribute("data-perc-db"), el.getAttribute("data-perc-an"));
                }
                return;
            }
            if (el.getAttribute && el.getAttribute("data-analytics-event")) {
                if (bridge()) {
                    bridge().addAnalyticsEvent(JSON.stringify({ event: el.getAttribute("data-analytics-event") }));
                }
            }
            el = el.parentNode;
        }
    }, true);

    var fullscreenChanged = function () {
        var b = bridge();
        if (!b) {
            return;
        }
        if (document.fullscreenElement || document.webkitFullscreenElement) {
            b.fullscreenOn();
        } else {
            b.fullscreenOff();
        }
    };
    document.addEventListener("fullscreenchange", fullscreenChanged);
    document.addEventListener("webkitfullscreenchange", fullscreenChanged);

    var ready = function () {
        if (bridge()) {
            bridge().domReady();
        }
    };
    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", ready);
    } else {
        ready();
    }
})();
