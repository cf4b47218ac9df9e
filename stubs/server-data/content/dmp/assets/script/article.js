// Article script for the replacement content server's content: scrolls to an anchor.
function scrollToAnchor(name) {
  var el = document.getElementById(name);
  if (el) { el.scrollIntoView(); }
}
